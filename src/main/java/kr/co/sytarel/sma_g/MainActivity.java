/*
 * Hosts the WebView page and carries out what the script bridge asks for: camera permission,
 * rewarded videos, offerwalls, Tapjoy and billing. Results travel back through respond, which
 * posts a javascript: URL to the UI thread. A rewarded video takes two steps. openAdMobVideoAd
 * loads the video and stores it with argv, and then onRequestConsumeKey, called with the page's
 * consume key, shows the video and seals the reward. Billing calls go to PurchaseHelper.
 * DraririaManager is initialised on creation and given the user once the start page completes.
 */
package kr.co.sytarel.sma_g;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nps.drariria.listener.DraririaInitializeListener;
import com.nps.drariria.offerwall.OfferwallAd;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

import admob.RewardedVideoService;
import app.drariria.manager.DraririaManager;
import kr.co.sytarel.sma_g.ext.ProductItem;
import kr.co.sytarel.sma_g.ext.PurchaseHelper;
import kr.co.sytarel.sma_g.ext.SMAScriptBridge;
import kr.co.sytarel.sma_g.service.LocalCacheService;
import tapjoy.Tapjoy;

/**
 * The app's one screen: the WebView page with SMAScriptBridge as its script interface. Answers
 * reach the page as BRIDGE.onNativeResponse(call, value) on the UI thread.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    public static final String SCRIPT_INTERFACE = "SMAScriptBridge";
    /**
     * Request code that onRequestPermissionsResult matches to pick out the camera request.
     */
    private static final int REQUEST_CAMERA = 1;

    private WebView browser;
    private LocalCacheService localCache;
    private SMAScriptBridge bridge;
    private PurchaseHelper purchaseHelper;
    /**
     * When true, back presses are dropped entirely: the page does not go back and the activity
     * does not close.
     */
    private boolean preventBackPress = false;
    /**
     * One-shot flag that the next onPageFinished consumes.
     */
    private boolean clearHistoryOnLoad = false;
    /**
     * Holds the loaded video between openAdMobVideoAd and onRequestConsumeKey. It is cleared when
     * the video is shown, so one load gives at most one show.
     */
    private RewardedVideoService.RewardedVideo rewardedVideo;
    /**
     * The argv of the last loaded video, read when the reward arrives.
     */
    private String rewardedArgv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the bridge and before the page starts loading, so that bridge calls from
        // the page find these fields set.
        localCache = new LocalCacheService(this);
        purchaseHelper = new PurchaseHelper(this);
        bridge = new SMAScriptBridge(this);

        browser = findViewById(R.id.browser);
        // Script must be on before the page loads, or the page cannot reach the interface that is
        // added next.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.addJavascriptInterface(bridge, SCRIPT_INTERFACE);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing after the new page has finished keeps that page and drops the entries
                // before it, so back cannot return to them.
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory();
                }
            }
        });
        browser.loadUrl(getString(R.string.start_page));

        // Init starts after the page has begun loading; here its outcome is only logged.
        DraririaManager.getInstance().initialize(this, new DraririaInitializeListener() {
            @Override
            public void onInitialized(boolean isSuccess) {
                Log.d(TAG, "SDK initialized: " + isSuccess);
            }
        });
    }

    public LocalCacheService getLocalCache() {
        return localCache;
    }

    public WebView getBrowser() {
        return browser;
    }

    /**
     * The main page is ready; argv is the user the SDK serves from now on.
     */
    public void onCompleteStartPage(String argv) {
        // OfferwallAdImpl.show refuses while DraririaManager has no user id, so offerwalls work
        // only after this call.
        DraririaManager.getInstance().setUserId(argv);
    }

    /**
     * The history is cleared once the page now being loaded has finished.
     */
    public void pendingClearBrowserHistory() {
        clearHistoryOnLoad = true;
    }

    public void setPreventBackPress(boolean preventBackPress) {
        this.preventBackPress = preventBackPress;
    }

    @Override
    public void onBackPressed() {
        // With prevention on, the press is dropped. Otherwise the page goes back while it can, and
        // the activity handles the press only at the start of the page history.
        if (preventBackPress) {
            return;
        }
        if (browser.canGoBack()) {
            browser.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void checkCameraPermission() {
        // If the permission is already granted, the page gets its answer at once. Otherwise the
        // answer comes later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            respond("requestQrPermission", "granted");
        } else {
            // The request is posted to the UI thread so that it works when this method is called
            // off that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            respond("requestQrPermission", granted ? "granted" : "denied");
        }
    }

    /**
     * Loads a rewarded video for adKey; once loaded, the page is asked for the consume key, and
     * onRequestConsumeKey shows the video.
     */
    public void openAdMobVideoAd(String adKey, final String argv) {
        RewardedVideoService.load(this, adKey, new RewardedVideoService.LoadListener() {
            @Override
            public void onLoaded(RewardedVideoService.RewardedVideo video) {
                rewardedVideo = video;
                rewardedArgv = argv;
                // The page is asked for the consume key, and the video stays stored until
                // onRequestConsumeKey takes it.
                bridge.requestConsumeKey();
            }

            @Override
            public void onFailed(String reason) {
                Log.d(TAG, "rewarded video failed: " + reason);
                // A load failure answers fail at once, and no consume key is requested.
                respond("openAdMobVideoAd", "fail");
            }
        });
    }

    /**
     * Shows the loaded video. Its reward gives the page "adId:argv", sealed with publicKey (RSA,
     * X.509 in Base64), as Base64.
     */
    public void onRequestConsumeKey(final long adId, final String publicKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Taken and cleared in one step on the UI thread, so a second consume-key call
                // finds null and answers fail instead of showing the video again.
                RewardedVideoService.RewardedVideo video = rewardedVideo;
                rewardedVideo = null;
                if (video == null) {
                    respond("openAdMobVideoAd", "fail");
                    return;
                }
                video.show(MainActivity.this, new RewardedVideoService.RewardListener() {
                    @Override
                    public void onRewarded(String adKey) {
                        // Example: adId 42 with argv u1 seals the text 42:u1, and the page
                        // receives the Base64 of the encrypted bytes.
                        respond("openAdMobVideoAd", seal(adId + ":" + rewardedArgv, publicKey));
                    }
                });
            }
        });
    }

    private static String seal(String text, String publicKey) {
        try {
            // PKCS#1 v1.5 padding limits the text to the key size in bytes minus 11. With a
            // 2048-bit key that is 245 bytes; a longer text fails in doFinal, and the page gets
            // fail.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // NO_WRAP keeps the result on one line, so it fits inside the single-quoted script
            // string.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(TAG, "cannot seal the reward: " + e);
            return "fail";
        }
    }

    /**
     * Opens the SDK's offerwall of unit key, with the reward range as its check param.
     */
    public void openOfferWalls(String key, int rewardMin, int rewardMax) {
        DraririaManager manager = DraririaManager.getInstance();
        OfferwallAd offerwallAd = manager.getOfferwallAd(this);
        // Example: rewardMin 10 and rewardMax 100 set the check param 10,100. It is set before
        // show, so the offerwall URL carries it.
        manager.setRewardedCheckParam(rewardMin + "," + rewardMax);
        // fail covers both cases: the manager gives no offerwall, or show refuses because there is
        // no user id.
        respond("openOfferWalls", offerwallAd != null && offerwallAd.show(key) ? "success" : "fail");
    }

    public void initTapjoyAd(String key) {
        Tapjoy.connect(this, key, answer("initTapjoyAd"));
    }

    public void openTapjoyOfferWalls() {
        Tapjoy.showOfferwall(this, answer("openTapjoyOfferWalls"));
    }

    /**
     * Builds one listener per call name, so each Tapjoy request answers the page under its own
     * name with success or fail.
     */
    private Tapjoy.Listener answer(final String call) {
        return new Tapjoy.Listener() {
            @Override
            public void onSuccess() {
                respond(call, "success");
            }

            @Override
            public void onFailure(String reason) {
                Log.d(TAG, call + " failed: " + reason);
                respond(call, "fail");
            }
        };
    }

    public List<ProductItem> getProductList() {
        return purchaseHelper.getProductList();
    }

    public void requestPurchase(String productCode, String argv, PurchaseHelper.OnPurchaseCallback callback) {
        purchaseHelper.requestPurchase(productCode, argv, callback);
    }

    public void afterHandlePurchase(String purchaseToken) {
        purchaseHelper.consume(purchaseToken);
    }

    public void cancelPurchase(String productCode) {
        purchaseHelper.cancelPurchase(productCode);
    }

    public void checkPurchase() {
        // Each owned purchase that is not yet consumed goes to the bridge's purchaseCallback as a
        // paid outcome.
        purchaseHelper.checkPurchase(bridge.purchaseCallback);
    }

    private void respond(final String call, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both values go inside single quotes as they are, so they must not contain a
                // quote or a line break. Store texts travel as String64 for this reason.
                browser.loadUrl("javascript:BRIDGE.onNativeResponse('" + call + "', '" + value + "');");
            }
        });
    }
}
