/*
 * Exposes native Android features to the page loaded in MainActivity's WebView. Methods marked
 * @JavascriptInterface are called from script, and results go back by loading javascript: URLs
 * that call BRIDGE.onNativeResponse, BRIDGE.onCompletePushToken or BRIDGE.requestConsumeKey.
 * Interface methods run off the UI thread, so any call that touches the WebView or window is first
 * posted through runOnUiThread. Most work is forwarded to MainActivity, so the Context handed in
 * must be that activity. Small key-value data lives in SharedPreferences through SharedPrefHelper,
 * where app cookies are stored as JSON AppCookie records whose lifetime readAppCookie checks on
 * every read.
 */
package kr.co.sytarel.sma_g.ext;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import kr.co.sytarel.sma_g.MainActivity;
import kr.co.sytarel.sma_g.service.LocalCacheService;
import kr.co.sytarel.sma_g.vo.type.LongDate;
import kr.co.sytarel.sma_g.vo.type.LongDateTypeAdapter;
import kr.co.sytarel.sma_g.vo.type.String64;
import kr.co.sytarel.sma_g.vo.type.String64TypeAdapter;

public class SMAScriptBridge {
    private String TAG = "SMAScriptBridge";
    private Context context;

    private LocalCacheService localCache = null;
    /**
     * Static and replaced by every constructor call, so all bridges share whichever instance was
     * built last. It adds the String64 and LongDate adapters for those types and their subclasses,
     * and disables HTML escaping so characters such as '<' or '=' stay as written in the JSON sent
     * to the page.
     */
    public static Gson GSON;
    /**
     * Last ad id parsed by onRequestConsumeKey; stays 0 until the page makes that call.
     */
    public long adLimitedTo = 0;

    public SMAScriptBridge(Context context){
        this.context = context;

        GSON = new GsonBuilder()
                .registerTypeHierarchyAdapter(String64.class, new String64TypeAdapter())
                .registerTypeHierarchyAdapter(LongDate.class, new LongDateTypeAdapter())
                .disableHtmlEscaping()
                .create();

        // The cast throws ClassCastException unless the context is a MainActivity, which every
        // forwarding method below also assumes.
        localCache = ((MainActivity)context).getLocalCache();
    }

    @JavascriptInterface
    public void pageReady(String key, String argv){
        Log.d(TAG, String.format("pageReady(%s);", key));

        // Matching ignores case. Only the main page triggers native work, passing its argv to
        // onCompleteStartPage; the index page and any other key are only logged.
        if (key.equalsIgnoreCase("/page/index")){

        }else if (key.equalsIgnoreCase("/page/main")){
            ((MainActivity)context).onCompleteStartPage(argv);
        }
    }

    @JavascriptInterface
    public void requestQrPermission(){
        Log.d("CONSOLE", "SCRIPT BRIDGE requestQrPermission called");
        ((MainActivity)context).checkCameraPermission();
    }
    @JavascriptInterface
    public void openAdMobVideoAd(String adKey, String argv) {
        ((MainActivity)context).openAdMobVideoAd(adKey, argv);
    }

    @JavascriptInterface
    public void loadProductList(){
        // The product list is fetched on the calling bridge thread, and only the loadUrl call is
        // moved to the UI thread, which WebView requires.
        List<ProductItem> productList = ((MainActivity)context).getProductList();

        ((MainActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON is placed as-is inside a single-quoted JavaScript string literal, so
                // the page receives it as text to parse.
                Log.d(TAG, GSON.toJson(productList));
                ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onNativeResponse('loadProductList', '" + GSON.toJson(productList) + "');");
            }
        });
    }

    /**
     * Tells the page of a purchase's outcome, for requestPurchase and for checkPurchase.
     */
    public final PurchaseHelper.OnPurchaseCallback purchaseCallback =
                new PurchaseHelper.OnPurchaseCallback() {
                    @Override
                    public void onPurchaseResponse(JsonObject jsonObject) {
                        ((MainActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, GSON.toJson(jsonObject));

                                // Newlines are stripped and the text is URL-encoded because the
                                // result is embedded in a single-quoted JavaScript string inside a
                                // javascript: URL, where a raw line break or quote would end the
                                // literal.
                                String encdata = new String64(GSON.toJson(jsonObject)).valueOf().replaceAll("\n", "");
                                try {
                                    // UTF-8 is a charset every Java platform must support, so the
                                    // catch below should not run in practice.
                                    encdata = URLEncoder.encode(encdata, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }

                                Log.d(TAG, "encdata => :::" + encdata + ":::");

                                ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onNativeResponse('requestPurchase', '" + encdata + "');");

                            }
                        });
                    }
                };

    @JavascriptInterface
    public void requestPurchase(String productCode, String argv, String accountId){
        ((MainActivity)context).requestPurchase(productCode, argv, purchaseCallback);
    }

    @JavascriptInterface
    public void afterHandlePurchase(String purchaseToken){
        ((MainActivity)context).afterHandlePurchase(purchaseToken);
    }

    @JavascriptInterface
    public void cancelPurchase(String productCode){
        ((MainActivity)context).cancelPurchase(productCode);
    }

    @JavascriptInterface
    public void checkPurchase(){
        ((MainActivity)context).checkPurchase();
    }

    @JavascriptInterface
    public void openOfferWalls(String key, String rewardMinStr, String rewardMaxStr){
        // A null or empty string becomes 0, and any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException, so nothing is opened. Example: ("10", "") gives rewardMin
        // 10 and rewardMax 0.
        int rewardMin = (rewardMinStr != null && !rewardMinStr.isEmpty() ? Integer.parseInt(rewardMinStr) : 0);
        int rewardMax = (rewardMaxStr != null && !rewardMaxStr.isEmpty() ? Integer.parseInt(rewardMaxStr) : 0);

        ((MainActivity)context).openOfferWalls(key, rewardMin, rewardMax);
    }

    @JavascriptInterface
    public void initTapjoyAd(String key) {
        ((MainActivity)context).initTapjoyAd(key);
    }
    @JavascriptInterface
    public void openTapjoyOfferWalls() {
        ((MainActivity)context).openTapjoyOfferWalls();
    }

    @JavascriptInterface
    public void callLog(String log) {
        Log.d(TAG, log);
    }

    @JavascriptInterface
    public void updateStatusBar(String colorString, boolean lightTheme){
        Log.d(TAG, "updateStatusBar("+ colorString + ")");

        // A null or empty colour leaves the bar unchanged. Otherwise Color.parseColor needs a form
        // such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for anything else,
        // on the UI thread.
        if (colorString == null || colorString.length() == 0){
            return;
        }

        ((AppCompatActivity)context).runOnUiThread(
            new Runnable(){
                @Override
                public void run() {
                    Window window = ((AppCompatActivity)context).getWindow();

                    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // change the status bar color
                    window.setStatusBarColor(Color.parseColor(colorString));

                    // Only the light-status-bar bit changes: AND with its complement clears it and
                    // OR sets it, and other system UI flags keep their values. True clears the bit
                    // and false sets it.
                    if (lightTheme){
                        View decorView = window.getDecorView();   // get the top layout view.
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)); // remove flags
                    }else{
                        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // add flag.
                    }
                    return;
                }
            }
        );
    }

    @JavascriptInterface
    public String getVisibleBounds(){
        // Reports the WebView's visible area in root-view coordinates, using Rect's own string
        // form rather than JSON, so the page must parse that text.
        Rect rect = new Rect();

        ((MainActivity)context).getBrowser().getGlobalVisibleRect(rect);

        return rect.toString();
    }

    @JavascriptInterface
    public String getScreenSize(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = ((AppCompatActivity)context).getWindowManager();
        // getMetrics gives the display's usable size, so system bar areas may be left out. The
        // answer is "width,height" in pixels, e.g. "1080,2220".
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidthPixels = displayMetrics.widthPixels;
        int screenHeightPixels = displayMetrics.heightPixels;

        return screenWidthPixels + "," + screenHeightPixels;
    }

    @JavascriptInterface
    public void openOutLink(String targetUrl){
        Log.d(TAG, "outlink=" + targetUrl);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            // MATCH_DEFAULT_ONLY finds the default handler for the URL. When no default is set,
            // the match is the system chooser in package "android", and the intent is then left
            // unpinned so the user can pick an app.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && !"android".equals(resolveInfo.activityInfo.packageName)) { // "android": the system chooser
                String defaultBrowserPackageName = resolveInfo.activityInfo.packageName;
                Log.d("CONSOLE", "Default browser package: " + defaultBrowserPackageName);
                intent.setPackage(defaultBrowserPackageName);
            }
            // NEW_TASK starts the target in its own task, separate from this app's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught. The user sees a toast and the page gets no result.
            e.printStackTrace();
            Log.d(TAG, e.toString());
            Toast.makeText(context, "Cannot open link.", Toast.LENGTH_LONG).show();
        }
    }



    public void requestConsumeKey() {

        ((MainActivity)context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.requestConsumeKey();");
                }
            }
        );
    }

    @JavascriptInterface
    public void clearBrowserHistory(String path) {
        // The environment record is read as an app cookie under the PREF_ENV name, with "" as the
        // fallback value. It must be a JSON object holding an activeHost string, and the new URL
        // is that host followed by path: host "H" and path "/page/main" load "H/page/main".
        JsonParser parser = new JsonParser();
        JsonElement parentCookie = parser.parse(readAppCookie(SharedPrefHelper.PREF_ENV,"" ,false));
        JsonObject rootObject = parentCookie.getAsJsonObject();
        String historyUri = rootObject.get("activeHost").getAsString();

        ((MainActivity)context).runOnUiThread(
            new Runnable() {
                // pendingClearBrowserHistory is called before loadUrl, so MainActivity is flagged
                // before the new page starts loading.
                @Override
                public void run() {
                    ((MainActivity)context).pendingClearBrowserHistory();
                    ((MainActivity)context).getBrowser().loadUrl(historyUri + path);
                }
            }
        );
    }

    @JavascriptInterface
    public void createAppCookie(String key, String value, long lifeTime) {
        // The cookie is stamped with the current time as bakedAt, and lifeTime is kept in
        // milliseconds as expireAt. An existing entry with the same key is overwritten.
        SMAScriptBridge.AppCookie cookie = new AppCookie(key, value, lifeTime);

        SharedPrefHelper.setPref(context, SharedPrefHelper.PREF_COOKIE, key, GSON.toJson(cookie));

        // The log reads the entry back; "JSON_ERROR" appears only if the key is absent.
        Log.d(TAG, "createAppCookie : " + SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_COOKIE, key, "JSON_ERROR"));
    }

    @JavascriptInterface
    public String readAppCookie(String key, String initialValue, boolean updateBakeTime) {
        // A missing key falls back to a default cookie built from initialValue with expireAt -1,
        // which is serialized and then parsed again like a stored one.
        String json = SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_COOKIE, key, GSON.toJson(SMAScriptBridge.AppCookie.getDefault(key, initialValue)));

        AppCookie appCookie = GSON.fromJson(json, AppCookie.class);

        // An expireAt of -1, which every default cookie carries, means the stored value is ignored
        // and initialValue is returned without touching storage. A stored null value is also
        // replaced, but only when initialValue is non-null.
        if ((appCookie.value == null && initialValue != null) || (appCookie.expireAt == -1)){
            appCookie.value = initialValue;
        }else{
            // A cookie expires once bakedAt plus its lifetime falls behind the current time. Baked
            // at 1000 with expireAt 500, a read at 1600 sees 1500 < 1600, so it returns
            // initialValue and deletes the entry.
            if (appCookie.bakedAt + appCookie.expireAt < System.currentTimeMillis()){
                appCookie.value = initialValue;
                eraseAppCookie(key);
            }else{
                // With updateBakeTime the lifetime restarts from now, which gives sliding expiry;
                // rewriting through createAppCookie stamps a fresh bakedAt by itself.
                if (updateBakeTime) {
                    appCookie.bakedAt = System.currentTimeMillis();
                    createAppCookie(key, appCookie.value, appCookie.expireAt);
                }
            }
        }

        return appCookie.value;
    }

    @JavascriptInterface
    public void eraseAppCookie(String key) {
        SharedPrefHelper.removePref(context, SharedPrefHelper.PREF_COOKIE, key);
    }

    @JavascriptInterface
    public void getPushToken(){
        // The token is cached in the settings store under "push-token", and an empty string means
        // none is cached yet. Either branch ends by passing the token to the page on the UI
        // thread.
        String token = SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_SETTINGS, "push-token", "");
        if (token.equals("")) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure only a warning is logged: nothing is cached and the page
                            // gets no onCompletePushToken call.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            // The token is cached before the page is told, so later calls skip
                            // Firebase.
                            SharedPrefHelper.setPref(context, SharedPrefHelper.PREF_SETTINGS, "push-token", token);
                            ((MainActivity)context).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onCompletePushToken('" + token + "');");
                                    }
                                }
                            );
                        }
                    });
        }
        else{
            ((MainActivity)context).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onCompletePushToken('" + token + "');");
                    }
                }
            );
        }
    }

    @JavascriptInterface
    public void preventBackPress(boolean preventBackPress) {
        ((MainActivity)context).setPreventBackPress(preventBackPress);
    }

    @JavascriptInterface
    public void showToast(String message, int duration){
        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    @JavascriptInterface
    public void vibrate(String pattern, boolean repeat){
        Vibrator vbVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        String[] arr = null;
        // pattern is either one duration in milliseconds or comma-separated durations:
        // "0,200,100,200" waits 0 ms, vibrates 200, pauses 100, then vibrates 200. With repeat,
        // index 0 is passed so the pattern loops from its start until cancelVibrate; otherwise -1
        // plays it once. Any non-numeric part throws NumberFormatException before vibrating.
        int indexOfcommas = pattern.indexOf(",");

        if (indexOfcommas > -1){
            arr = pattern.split(",");

            if (arr != null) {
                long[] pattern_args = new long[arr.length];
                for (int i = 0; arr != null && i < arr.length; i++) {
                    pattern_args[i] = Long.parseLong(arr[i]);
                }
                vbVibrator.vibrate(pattern_args, repeat ? 0 : -1);
            }
        }
        else{
            vbVibrator.vibrate(Long.parseLong(pattern));
        }
    }

    @JavascriptInterface
    public void cancelVibrate(){
        Vibrator vbVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Stops any ongoing vibration, including a repeating pattern started by vibrate.
        vbVibrator.cancel();
    }



    @JavascriptInterface
    public String getSetting(String key, String value){
        // Reads from the same settings store that caches "push-token"; value is returned when the
        // key is absent.
        return SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_SETTINGS, key, value);
    }

    @JavascriptInterface
    public void setSetting(String key, String value){
        // Writes are applied asynchronously, but a following getSetting in this process already
        // sees the new value.
        SharedPrefHelper.setPref(context, SharedPrefHelper.PREF_SETTINGS, key, value);
    }

    @JavascriptInterface
    public String getVersion() {
        // Returns "UNKNOWN" when there is no context or the package lookup fails; otherwise
        // returns the installed versionName.
        if (context == null) {
            return "UNKNOWN";
        }

        String result = "UNKNOWN";
        try {
            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    @JavascriptInterface
    public String getPackageName() {
        // Same lookup as getVersion, returning the installed app's packageName or "UNKNOWN".
        if (context == null) {
            return "UNKNOWN";
        }

        String result = "UNKNOWN";
        try {
            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            result = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    @JavascriptInterface
    public void onRequestConsumeKey(String adId, String publicKey) {
        // adId must be decimal digits within long range, or parseLong throws and MainActivity is
        // not called. The value stays in adLimitedTo after the call.
        adLimitedTo = Long.parseLong(adId);
        ((MainActivity)context).onRequestConsumeKey(adLimitedTo, publicKey);
    }

    /**
     * Record stored as JSON per key in the cookie preferences. expireAt holds a lifetime in
     * milliseconds relative to bakedAt, not an absolute time.
     */
    public static class AppCookie {
        public String name;
        public String value;
        public long bakedAt;
        public long expireAt;
        public AppCookie(String name, String value, long lifeTime) {
            this.name = name;
            this.value = value;
            this.bakedAt = System.currentTimeMillis();
            this.expireAt = lifeTime;
        }

        /**
         * Lifetime -1 marks a cookie that readAppCookie treats as unset, returning its given value
         * instead.
         */
        public static AppCookie getDefault(String name, String value) {
            return new AppCookie(name, value, -1);
        }
    }
}
