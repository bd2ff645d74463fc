/*
 * Drives the purchase flow through the bridge the page calls and reads back the javascript: URL
 * the app last loaded into the WebView. The product list arrives as a bare JSON array with Base64
 * text fields, while a purchase outcome is URL-encoded Base64 of a JSON object. BillingStore
 * answers unpaid unless payNextPurchase came first. Loading about:blank before a call shows
 * whether that call loaded anything.
 */
package kr.co.sytarel.sma_g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import billing.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends TestSupport {
    /**
     * Start of the requestPurchase answer; the payload follows it, then the three closing
     * characters that response() in TestSupport appends.
     */
    private static final String RESPONSE = "javascript:BRIDGE.onNativeResponse('requestPurchase', '";

    /**
     * The outcome the page got, decoded as the page decodes it.
     */
    private JsonObject outcome() throws Exception {
        String script = lastLoaded(activity);
        assertEquals(RESPONSE, script.substring(0, RESPONSE.length()));
        // Cutting off the prefix and the last three characters leaves the payload, which is
        // URL-decoded and then Base64-decoded to UTF-8 JSON.
        String encoded = URLDecoder.decode(script.substring(RESPONSE.length(), script.length() - 3), "UTF-8");
        return JsonParser.parseString(new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8")).getAsJsonObject();
    }

    private static String text(JsonObject product, String field) {
        return new String(Base64.decode(product.get(field).getAsString(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void productListReachesThePageAsString64() {
        bridge.loadProductList();
        String script = lastLoaded(activity);
        String prefix = "javascript:BRIDGE.onNativeResponse('loadProductList', '";
        JsonArray products = JsonParser.parseString(script.substring(prefix.length(), script.length() - 3)).getAsJsonArray();
        assertEquals(2, products.size());
        JsonObject chest = products.get(1).getAsJsonObject();
        assertEquals("coin_500", chest.get("code").getAsString());
        assertEquals("A chest of 500 \"bonus\" coins", text(chest, "description"));
        assertEquals("₩5,500", text(chest, "price"));
    }

    @Test
    public void purchaseIsAnsweredUnpaid() throws Exception {
        // Without payNextPurchase the store pays nothing, so the outcome is canceled, echoes the
        // order id as argv and carries no token.
        bridge.requestPurchase("coin_100", "order-1", "account");
        JsonObject outcome = outcome();
        assertEquals("canceled", outcome.get("result").getAsString());
        assertEquals("order-1", outcome.get("argv").getAsString());
        assertFalse(outcome.has("purchaseToken"));
    }

    @Test
    public void paidPurchaseIsReportedUntilConsumed() throws Exception {
        // The flag is taken and reset by the very next purchase call, so it must come before
        // requestPurchase.
        BillingStore.payNextPurchase();
        bridge.requestPurchase("coin_500", "order-2", "account");
        JsonObject paid = outcome();
        assertEquals("paid", paid.get("result").getAsString());
        String token = paid.get("purchaseToken").getAsString();

        // Blanking the WebView first means the next outcome() can only pass if checkPurchase
        // loaded an answer of its own.
        activity.getBrowser().loadUrl("about:blank");
        bridge.checkPurchase();
        assertEquals(paid, outcome());

        bridge.afterHandlePurchase(token);
        activity.getBrowser().loadUrl("about:blank");
        bridge.checkPurchase();
        assertEquals("about:blank", lastLoaded(activity));
    }

    @Test
    public void cancelledPurchaseReportsNothing() {
        activity.getBrowser().loadUrl("about:blank");
        bridge.requestPurchase("coin_100", "order-3", "account");
        bridge.cancelPurchase("coin_100");
        // lastLoaded idles the main looper first, so any answer the store posted would already
        // show here.
        assertEquals("about:blank", lastLoaded(activity));
    }

    @Test
    public void unknownProductIsReported() throws Exception {
        bridge.requestPurchase("no_such_product", "order-4", "account");
        assertEquals("unknown", outcome().get("result").getAsString());
    }
}
