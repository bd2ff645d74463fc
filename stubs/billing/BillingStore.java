package billing;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app store's billing service (not rebuilt): products from catalogue.json, and
 * purchases that the buyer cancels, so each one answers unpaid, unless a test's own call to
 * payNextPurchase made the next one pay. A paid purchase carries a token and stays owned until it
 * is consumed. Answers come on the main thread.
 */
public class BillingStore {
    public interface PurchaseListener {
        /**
         * token is null when the purchase was not paid.
         */
        void onPurchaseResult(String productCode, String token);
    }

    private static BillingStore instance;
    private static boolean payNext;
    private final JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
            BillingStore.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    private final Map<String, JsonObject> owned = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized BillingStore getInstance() {
        if (instance == null) {
            instance = new BillingStore();
        }
        return instance;
    }

    public static void payNextPurchase() {
        payNext = true;
    }

    /**
     * title, description and price of a product; null for an unknown code.
     */
    public JsonObject getDetails(String productCode) {
        return catalogue.getAsJsonObject(productCode);
    }

    public void purchase(final String productCode, final String payload, final PurchaseListener listener) {
        final boolean paid = payNext;
        payNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String token = null;
                if (paid) {
                    token = UUID.randomUUID().toString();
                    JsonObject purchase = new JsonObject();
                    purchase.addProperty("productCode", productCode);
                    purchase.addProperty("payload", payload);
                    synchronized (owned) {
                        owned.put(token, purchase);
                    }
                }
                listener.onPurchaseResult(productCode, token);
            }
        });
    }

    public void consume(String token) {
        synchronized (owned) {
            owned.remove(token);
        }
    }

    /**
     * Paid purchases not yet consumed, by token, each with its productCode and payload.
     */
    public Map<String, JsonObject> getOwned() {
        synchronized (owned) {
            return new LinkedHashMap<>(owned);
        }
    }
}
