/*
 * Checks MainActivity and its script bridge under Robolectric. Each test calls bridge methods the
 * way the page would, then inspects the shadowed WebView, intents, toasts, vibrator, permissions
 * and logs. Answers to the page are read back as the last script loaded into the browser. Cookie
 * expiry, the push token fetch and TimerHelper run in real time, so those tests sleep or poll with
 * await.
 */
package kr.co.sytarel.sma_g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

import app.drariria.manager.DraririaManager;
import kr.co.sytarel.sma_g.ext.SMAScriptBridge;
import kr.co.sytarel.sma_g.ext.TimerHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    /**
     * A1, and the README's start command: prints what the page would see.
     */
    @Test
    public void startsPageWithBridgeAndSdk() throws Exception {
        // Looks up the object registered on the WebView under the interface name.
        Object bridge = shadowOf(activity.getBrowser()).getJavascriptInterface(MainActivity.SCRIPT_INTERFACE);
        System.out.println("page: " + lastLoaded(activity));
        System.out.println("script interface: " + MainActivity.SCRIPT_INTERFACE + " = " + bridge);
        System.out.println("SDK initialized: " + DraririaManager.getInstance().isInitialized());

        // The start page is the string resource, loaded with JavaScript enabled, and init sent
        // media 10001 from the meta-data.
        assertEquals(activity.getString(R.string.start_page), lastLoaded(activity));
        assertTrue(activity.getBrowser().getSettings().getJavaScriptEnabled());
        assertTrue(bridge instanceof SMAScriptBridge);
        assertEquals("10001", TestSupport.server.received("/init").get(0).getAsJsonObject("body").get("mediaId").getAsString());
    }

    @Test
    public void mainPageReadyGivesTheSdkItsUser() {
        // Only /page/main hands the user to the SDK; any other page leaves the user id empty.
        bridge.pageReady("/page/index", "nobody");
        assertTrue(DraririaManager.getInstance().isUserIdEmpty());
        bridge.pageReady("/page/main", "ab");
        assertEquals("YWI", DraririaManager.getInstance().getEncodedUserId());
    }

    @Test
    public void appCookiesExpireRefreshAndErase() throws Exception {
        // readAppCookie returns the default when the cookie is absent or erased. Lifetimes are
        // given in milliseconds.
        assertEquals("initial", bridge.readAppCookie("k", "initial", false));
        bridge.createAppCookie("k", "v", 60000);
        assertEquals("v", bridge.readAppCookie("k", "initial", false));
        bridge.eraseAppCookie("k");
        assertEquals("initial", bridge.readAppCookie("k", "initial", false));

        // A 400 ms cookie read at about 250 ms with the refresh flag true is stored again with a
        // new lifetime, so it is still there at about 500 ms. At about 1000 ms, past the renewed
        // end near 650 ms, the default comes back.
        bridge.createAppCookie("short", "v", 400);
        Thread.sleep(250);
        assertEquals("v", bridge.readAppCookie("short", "initial", true));
        Thread.sleep(250);
        assertEquals("baked again, it lives on", "v", bridge.readAppCookie("short", "initial", false));
        Thread.sleep(500);
        assertEquals("initial", bridge.readAppCookie("short", "initial", false));
        // A negative lifetime leaves no readable cookie.
        bridge.createAppCookie("short", "v", -1);
        assertEquals("initial", bridge.readAppCookie("short", "initial", false));
    }

    @Test
    public void settingsKeepValues() {
        assertEquals("default", bridge.getSetting("theme", "default"));
        bridge.setSetting("theme", "dark");
        assertEquals("dark", bridge.getSetting("theme", "default"));
    }

    @Test
    public void clearBrowserHistoryClearsOnceTheActiveHostPageLoaded() {
        // The sma.env cookie holds JSON whose activeHost is put in front of the path.
        bridge.createAppCookie("sma.env", "{\"activeHost\":\"https://env.test\"}", 60000);
        bridge.clearBrowserHistory("/page/main");
        ShadowWebView webView = shadowOf(activity.getBrowser());
        assertEquals("https://env.test/page/main", lastLoaded(activity));
        // History is cleared only when the page at that URL finishes loading, not when loading
        // starts.
        assertFalse(webView.wasClearHistoryCalled());
        webView.getWebViewClient().onPageFinished(activity.getBrowser(), "https://env.test/page/main");
        assertTrue(webView.wasClearHistoryCalled());
    }

    @Test
    public void backKeyIsPreventedGoesBackOrLeaves() {
        ShadowWebView webView = shadowOf(activity.getBrowser());
        webView.setCanGoBack(true);
        // While back presses are prevented, the WebView is not sent back. Once allowed, it goes
        // back if it can, and with no history left the activity finishes.
        bridge.preventBackPress(true);
        activity.onBackPressed();
        assertEquals(0, webView.getGoBackInvocations());
        bridge.preventBackPress(false);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarTakesColourAndIconTheme() {
        View decor = activity.getWindow().getDecorView();
        int before = activity.getWindow().getStatusBarColor();
        // An empty colour leaves the status bar unchanged.
        bridge.updateStatusBar("", true);
        assertEquals(before, activity.getWindow().getStatusBarColor());
        // #112233 becomes the opaque 0xFF112233. A second argument of false sets the
        // light-status-bar flag, and true clears it.
        bridge.updateStatusBar("#112233", false);
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        bridge.updateStatusBar("#FFFFFF", true);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void screenAndVisibleBounds() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The screen size is width,height in pixels, and the visible bounds use Rect's toString
        // form.
        assertEquals(metrics.widthPixels + "," + metrics.heightPixels, bridge.getScreenSize());
        assertTrue(bridge.getVisibleBounds().matches("Rect\\(\\d+, \\d+ - \\d+, \\d+\\)"));
    }

    /**
     * Links to url resolve to an activity of packageName, as the device's default for them.
     */
    private void resolvesTo(String url, String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new android.content.pm.ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), resolveInfo);
    }

    @Test
    public void outLinkOpensInTheDefaultBrowserOrToasts() {
        // With a default browser resolved, the intent is pinned to that browser's package.
        resolvesTo("https://out.test/", "test.browser");
        bridge.openOutLink("https://out.test/");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("test.browser", opened.getPackage());
        assertEquals("https://out.test/", opened.getDataString());
        // A resolve to the android package counts as no default, so the intent carries no package.
        resolvesTo("https://two.test/", "android");
        bridge.openOutLink("https://two.test/");
        assertNull("no default browser: the system asks", shadowOf(activity).getNextStartedActivity().getPackage());

        // With checkActivities on, starting an intent that nothing resolves throws, and the bridge
        // shows a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openOutLink("nothing://opens");
        assertEquals("Cannot open link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastAndVibration() {
        bridge.showToast("hello", Toast.LENGTH_SHORT);
        lastLoaded(activity);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE));
        // A single number vibrates for that many milliseconds. A comma list is a pattern that
        // repeats from index 0 when the flag is true and never repeats (-1) when it is false.
        bridge.vibrate("300", false);
        assertEquals(300, vibrator.getMilliseconds());
        bridge.vibrate("0,100,50", true);
        assertArrayEquals(new long[]{0, 100, 50}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        bridge.vibrate("0,100", false);
        assertEquals(-1, vibrator.getRepeat());
        bridge.cancelVibrate();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void versionAndPackageName() {
        assertEquals("1.0.0", bridge.getVersion());
        assertEquals("kr.co.sytarel.sma_g", bridge.getPackageName());
    }

    @Test
    public void pushTokenIsFetchedOnceThenCached() throws Exception {
        // With no saved token the fetch runs asynchronously. When done, the token is saved as the
        // push-token setting and passed to the page.
        bridge.getPushToken();
        TestSupport.await(() -> !bridge.getSetting("push-token", "").isEmpty());
        String token = bridge.getSetting("push-token", "");
        assertEquals("javascript:BRIDGE.onCompletePushToken('" + token + "');", lastLoaded(activity));

        // A token already saved in the setting is passed to the page at once.
        bridge.setSetting("push-token", "cached-token");
        bridge.getPushToken();
        assertEquals("javascript:BRIDGE.onCompletePushToken('cached-token');", lastLoaded(activity));
    }

    @Test
    public void qrPermissionAsksAndAnswersThePage() {
        // Without the permission the bridge requests CAMERA. The page learns the result only from
        // onRequestPermissionsResult, here with request code 1 and a denial.
        bridge.requestQrPermission();
        lastLoaded(activity);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(response("requestQrPermission", "denied"), lastLoaded(activity));

        // Once the permission is granted, the bridge answers granted directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.requestQrPermission();
        assertEquals(response("requestQrPermission", "granted"), lastLoaded(activity));
    }

    @Test
    public void callLogLogs() {
        bridge.callLog("from the page");
        // Messages from the page are logged under the SMAScriptBridge tag.
        assertEquals("from the page", ShadowLog.getLogsForTag("SMAScriptBridge").get(0).msg);
    }

    @Test
    public void timerFiresAfterItsDelayEachTickUntilStopped() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        TimerHelper timer = new TimerHelper("test", fired::incrementAndGet);
        long started = System.currentTimeMillis();
        // The first tick comes after 200 ms and the rest every 100 ms, so nothing fires by 150 ms.
        timer.runInfinity(200, 100);
        Thread.sleep(150);
        assertEquals(0, fired.get());
        TestSupport.await(() -> fired.get() >= 3);
        assertTrue(System.currentTimeMillis() - started >= 500);
        // After the stop and a 50 ms settle, the count must stay the same for 250 ms.
        timer.stopTimer();
        Thread.sleep(50);
        int stopped = fired.get();
        Thread.sleep(250);
        assertEquals(stopped, fired.get());

        AtomicInteger slow = new AtomicInteger();
        // The first tick sleeps 100 ms, five periods long, and later ticks must still come after
        // that overrun.
        timer = new TimerHelper("slow", () -> {
            try {
                Thread.sleep(slow.incrementAndGet() == 1 ? 100 : 0);
            } catch (InterruptedException e) {
            }
        });
        timer.runInfinity(0, 20);
        TestSupport.await(() -> slow.get() >= 2);
        timer.stopTimer();
    }
}
