/*
 * Prepares each test in two steps. freshSdk replaces the AdServer, points the "drariria_dev"
 * preference "server" at it and clears static singletons by reflection. startApp then builds
 * MainActivity, waits for DraririaManager to report initialized and takes the bridge the activity
 * registered on its WebView. await and lastLoaded idle the main looper so that work posted there
 * has run before they check.
 */
package kr.co.sytarel.sma_g;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.nps.drariria.core.network.a_2;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import adserver.AdServer;
import app.drariria.manager.DraririaManager;
import connection.ConnectionMonitor;
import kr.co.sytarel.sma_g.ext.SMAScriptBridge;

/**
 * A new ad-server stand-in on loopback for each test, the SDK's dev-server setting pointing at it,
 * and a fresh SDK; Robolectric keeps static state from one test to the next. The app's tests extend
 * it: each starts MainActivity and reaches it through its bridge, as the page does.
 */
public abstract class TestSupport {
    /**
     * Static so the next freshSdk can stop the server the previous test started.
     */
    public static AdServer server;
    protected MainActivity activity;
    protected SMAScriptBridge bridge;

    @Before
    public void startApp() throws Exception {
        // Runs before the activity is built, so the SDK it starts reads the new address and finds
        // no leftover instance.
        freshSdk();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> DraririaManager.getInstance().isInitialized());
        bridge = (SMAScriptBridge) shadowOf(activity.getBrowser()).getJavascriptInterface(MainActivity.SCRIPT_INTERFACE);
    }

    public static AdServer freshSdk() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new AdServer();
        // commit() writes synchronously, so the address is stored before the SDK is reset.
        RuntimeEnvironment.getApplication().getSharedPreferences("drariria_dev", Context.MODE_PRIVATE).edit()
                .putString("server", server.address()).commit();
        // Each row holds a class, a static field and the value to set: null for the singletons,
        // false for the registered flag.
        Object[][] statics = {{DraririaManager.class, "instance", null}, {a_2.class, "instance", null},
                {ConnectionMonitor.class, "instance", null}, {Class.forName("app.drariria.manager.AppLifecycleHelper"), "registered", false}};
        for (Object[] field : statics) {
            java.lang.reflect.Field reset = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            reset.setAccessible(true);
            reset.set(null, field[2]);
        }
        return server;
    }

    /**
     * The script that gives the page its answer to a call.
     */
    public static String response(String call, String value) {
        return "javascript:BRIDGE.onNativeResponse('" + call + "', '" + value + "');";
    }

    /**
     * Runs the main looper until done, for five seconds at most.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Checks done before each idle, so a condition that is already true returns at once; the
        // 10 ms sleep gives background threads, such as the server's, time to answer.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The last script or page the app gave the WebView.
     */
    public static String lastLoaded(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBrowser()).getLastLoadedUrl();
    }
}
