/*
 * Wraps BillingStore for MainActivity. requestPurchase records the callback under the product
 * code, and the store's result is delivered only while that entry is still there, so
 * cancelPurchase silences a purchase by removing it. checkPurchase replays owned purchases, keyed
 * by token, as paid outcomes, and consume passes a token back to the store.
 */
package kr.co.sytarel.sma_g.ext;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import billing.BillingStore;
import kr.co.sytarel.sma_g.R;

/**
 * The app's side of in-app billing: the products the app sells (R.array.product_codes) with the
 * store's details, purchases whose outcome reaches their callback, and consuming them once the
 * page has handled them. An outcome holds productCode, argv, result ("paid", "canceled" or
 * "unknown") and, when paid, purchaseToken.
 */
public class PurchaseHelper {
    private final Context context;
    private final BillingStore store = BillingStore.getInstance();
    /**
     * Keyed by product code, so a second purchase of the same code replaces the callback that is
     * waiting.
     */
    private final Map<String, OnPurchaseCallback> inProgress = new ConcurrentHashMap<>();

    public interface OnPurchaseCallback {
        void onPurchaseResponse(JsonObject jsonObject);
    }

    public PurchaseHelper(Context context) {
        this.context = context;
    }

    public List<ProductItem> getProductList() {
        List<ProductItem> productList = new ArrayList<>();
        for (String code : context.getResources().getStringArray(R.array.product_codes)) {
            JsonObject details = store.getDetails(code);
            // Codes the store has no details for are left out, so the list can be shorter than the
            // array.
            if (details != null) {
                productList.add(new ProductItem(code, details.get("title").getAsString(),
                        details.get("description").getAsString(), details.get("price").getAsString()));
            }
        }
        return productList;
    }

    public void requestPurchase(String productCode, final String argv, OnPurchaseCallback callback) {
        // A product without store details answers unknown at once and never reaches the store or
        // the map.
        if (store.getDetails(productCode) == null) {
            callback.onPurchaseResponse(outcome(productCode, argv, "unknown", null));
            return;
        }
        inProgress.put(productCode, callback);
        store.purchase(productCode, argv, new BillingStore.PurchaseListener() {
            @Override
            public void onPurchaseResult(String productCode, String token) {
                // remove both takes and clears the entry, so each purchase is reported at most
                // once, and not at all after cancelPurchase.
                OnPurchaseCallback callback = inProgress.remove(productCode);
                if (callback != null) {
                    // A null token means canceled. Example: code gem100 paid with token t1 gives
                    // productCode gem100, the argv, result paid and purchaseToken t1.
                    callback.onPurchaseResponse(outcome(productCode, argv, token == null ? "canceled" : "paid", token));
                }
            }
        });
    }

    /**
     * Ends the purchase of productCode in progress: nothing more is reported for it.
     */
    public void cancelPurchase(String productCode) {
        inProgress.remove(productCode);
    }

    public void consume(String purchaseToken) {
        store.consume(purchaseToken);
    }

    /**
     * Reports each paid purchase not yet consumed, as a new one is reported.
     */
    public void checkPurchase(OnPurchaseCallback callback) {
        // getOwned maps each token to its purchase, and the purchase's payload is given back as
        // argv.
        for (Map.Entry<String, JsonObject> purchase : store.getOwned().entrySet()) {
            callback.onPurchaseResponse(outcome(purchase.getValue().get("productCode").getAsString(),
                    purchase.getValue().get("payload").getAsString(), "paid", purchase.getKey()));
        }
    }

    private static JsonObject outcome(String productCode, String argv, String result, String token) {
        JsonObject outcome = new JsonObject();
        outcome.addProperty("productCode", productCode);
        outcome.addProperty("argv", argv);
        outcome.addProperty("result", result);
        // purchaseToken is present only on paid outcomes.
        if (token != null) {
            outcome.addProperty("purchaseToken", token);
        }
        return outcome;
    }
}
