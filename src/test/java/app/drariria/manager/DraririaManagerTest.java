/*
 * Runs the DraririaManager singleton under Robolectric against a local AdServer that records every
 * request, so tests can check both the callbacks and what the SDK sent. Each test starts from
 * TestSupport.freshSdk, a live activity and the shared manager. Init, unit status and ad loads all
 * answer later, so the helpers block on AtomicReferences that the async callbacks fill. The tests
 * cover init from meta-data and from explicit media ids, the identity values added to requests,
 * the child policy for the advertising id, unit status answers and the option setter.
 */
package app.drariria.manager;

import static kr.co.sytarel.sma_g.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.nps.drariria.DraririaError;
import com.nps.drariria.model.UnitStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;
import kr.co.sytarel.sma_g.TestSupport;
import rewardedvideo.RewardedVideoAdImpl;

@RunWith(RobolectricTestRunner.class)
public class DraririaManagerTest {
    private AdServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    private DraririaManager manager;
    /**
     * Null means the init callback has not answered yet. The callback sets true or false, and
     * tests set it back to null before the next call.
     */
    private final AtomicReference<Boolean> initialized = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        // Each test gets a new ad server and a reset SDK, so singleton state from an earlier test
        // never carries over.
        server = TestSupport.freshSdk();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        manager = DraririaManager.getInstance();
    }

    private void initializeWithMedia(String mediaId, String secret) throws InterruptedException {
        manager.initializeWithMedia(activity, mediaId, secret, initialized::set);
        await(() -> initialized.get() != null);
    }

    /**
     * The error and status that getUnitStatus answers for unit.
     */
    private Object[] unitStatus(String unit) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The callback may run on another thread, so the pair goes through an AtomicReference and
        // await polls until it is set. Either element of the pair can be null.
        manager.getUnitStatus(unit, (error, status) -> answer.set(new Object[]{error, status}));
        await(() -> answer.get() != null);
        return answer.get();
    }

    private JsonObject lastQuery(String path) {
        List<JsonObject> requests = server.received(path);
        // Only the newest request to the path is read. If no request has arrived yet, get(-1)
        // throws IndexOutOfBoundsException.
        return requests.get(requests.size() - 1).getAsJsonObject("query");
    }

    @Test
    public void initializesFromMetaDataOnceThenSharesItsAdObjects() throws Exception {
        // Before any init the manager hands out no ad objects.
        assertNull(manager.getOfferwallAd(activity));
        assertNull(manager.getRewardedVideoAd(activity));
        // Keeps the old default handler so it can be put back, then installs a recorder. Init
        // wraps whatever default handler is in place, so the recorder becomes the handler that the
        // wrapper forwards to.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        manager.initialize(activity, initialized::set);
        await(() -> initialized.get() != null);
        assertTrue(initialized.get());
        Throwable crash = new IllegalStateException("crash");
        // Calls the default handler that init installed. It must log the crash and then forward
        // the same Throwable to the recorder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The old handler is put back before the assert, so a failing check does not leave the
        // recorder in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertSame(crash, handedOn.get());
        // Init registers exactly one network callback with ConnectivityManager.
        assertEquals(1, shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size());
        // Pausing and then stopping the activity must log the background message under the SDK
        // tag.
        controller.pause().stop();
        assertTrue(ShadowLog.getLogsForTag("Drariria").stream().anyMatch(log -> log.msg.equals("app in the background")));
        // The subdomain and media id come from the app's meta-data, since initialize was given no
        // ids.
        assertEquals("smag", manager.getSubDomain());
        JsonObject init = server.received("/init").get(0).getAsJsonObject("body");
        assertEquals("10001", init.get("mediaId").getAsString());

        initialized.set(null);
        // Once init is done, a call in a different form answers true at once, without await, and
        // sends no second /init.
        manager.initializeWithTag(activity, initialized::set, "tag");
        assertTrue("a later call answers at once", initialized.get());
        assertEquals(1, server.received("/init").size());

        // Each getter caches its object, so repeated calls return the same instance.
        assertSame(manager.getOfferwallAd(activity), manager.getOfferwallAd(activity));
        assertSame(manager.getInterstitialAd(activity), manager.getInterstitialAd(activity));
        assertSame(manager.getRewardedInterstitialAd(activity), manager.getRewardedInterstitialAd(activity));
        assertSame(manager.getAdEvent(activity), manager.getAdEvent(activity));
        RewardedVideoAdImpl video = (RewardedVideoAdImpl) manager.getRewardedVideoAd(activity);
        assertSame(video, manager.getRewardedVideoAd(activity));
        // The rewarded video loads without the test ever calling load, so isLoaded turns true by
        // itself.
        await(video::isLoaded);
    }

    @Test
    public void initFailsOnWrongSecretOrMissingMetaData() throws Exception {
        // A wrong secret makes the server refuse: the callback gets false and the getters stay
        // null.
        initializeWithMedia("10001", "wrong-secret");
        assertFalse(initialized.get());
        assertNull(manager.getOfferwallAd(activity));

        // Reaches the mutable package info that the shadow package manager serves, so removing the
        // key hides it from the SDK's meta-data read.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        String secret = metaData.getString("drariria_media_secret");
        metaData.remove("drariria_media_secret");
        try {
            initialized.set(null);
            // With the secret key gone, init answers false. The /init count below stays at 1,
            // which shows this call sent no request.
            manager.initializeFromMetaData(activity, initialized::set, null, null);
            assertFalse(initialized.get());
        } finally {
            // The key is put back in finally, so the package info is whole again even if the
            // assert fails.
            metaData.putString("drariria_media_secret", secret);
        }
        assertEquals(1, server.received("/init").size());

        // A call made before the first answers: its failure comes after the preload flag is set.
        manager.initializeWithMedia(activity, "10001", "sma-g-media-secret", ok -> { });
        // Runs the queued main-thread work, then spins until the main looper gets a new task. The
        // next call is therefore made while that answer is still waiting in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        initialized.set(null);
        // A wrong-secret call made in that window must still report false.
        initializeWithMedia("10001", "wrong-secret");
        assertFalse(initialized.get());
    }

    @Test
    public void advertisingIdAndCustomDataGoWithRequests() throws Exception {
        initializeWithMedia("10001", "sma-g-media-secret");
        // setAdvertisingId changes the id that requests carry as adid; custom user data is sent
        // along as custom.
        manager.setAdvertisingId("ad-1");
        manager.setCustomUserData("vip");
        unitStatus("SMA_VIDEO");
        assertEquals("ad-1", lastQuery("/unit/video").get("adid").getAsString());
        assertEquals("vip", lastQuery("/unit/video").get("custom").getAsString());

        // setAdvertisingIdOnly changes what getAdvertisingId returns. The next request still sends
        // adid ad-1, so the value sent does not change.
        manager.setAdvertisingIdOnly("ad-2");
        unitStatus("SMA_VIDEO");
        assertEquals("ad-2", manager.getAdvertisingId());
        assertEquals("ad-1", lastQuery("/unit/video").get("adid").getAsString());
    }

    @Test
    public void advertisingIdIsZeroUnderTheChildPolicyUnlessTheChildFlagIsNo() throws Exception {
        // Media 10002 falls under the child policy; the empty tag is passed through as given.
        manager.initializeWithMediaAndTag(activity, "10002", "kids-media-secret", "", initialized::set);
        await(() -> initialized.get() != null);
        AtomicReference<Boolean> fetched = new AtomicReference<>(false);
        // Under that policy the callback runs before fetchAdvertisingId returns, so no await is
        // needed, and the id is all zeros.
        manager.fetchAdvertisingId(() -> fetched.set(true));
        assertTrue(fetched.get());
        assertEquals("00000000-0000-0000-0000-000000000000", manager.getAdvertisingId());

        fetched.set(false);
        // Setting the child flag to no lifts the policy. The fetch then answers later with a
        // 36-character id of lower-case hex digits and dashes that is not the zero id.
        manager.setChildYn("no");
        manager.fetchAdvertisingId(() -> fetched.set(true));
        await(fetched::get);
        assertTrue(manager.getAdvertisingId().matches("[0-9a-f-]{36}"));
        assertNotEquals("00000000-0000-0000-0000-000000000000", manager.getAdvertisingId());
    }

    @Test
    public void unitStatusAsksTheVideoUnitThenTheOfferwallUnit() throws Exception {
        initializeWithMedia("10001", "sma-g-media-secret");
        // A live, active video unit comes back with no error.
        Object[] video = unitStatus("SMA_VIDEO");
        assertNull(video[0]);
        assertEquals("UnitStatus{live=true, active=true}", video[1].toString());

        // The offerwall unit is live but not active. Its status is also requested through the
        // /unit/video path, with the unit passed as appToken.
        Object[] offerwall = unitStatus("SMA_OFFERWALL");
        assertNull(offerwall[0]);
        assertEquals("UnitStatus{live=true, active=false}", offerwall[1].toString());
        assertEquals("SMA_OFFERWALL", lastQuery("/unit/video").get("appToken").getAsString());

        // An unknown unit gives INVALID_REQUEST and a default UnitStatus; the two statuses are
        // compared through their toString output.
        Object[] unknown = unitStatus("NO_SUCH_UNIT");
        assertEquals(DraririaError.INVALID_REQUEST, unknown[0]);
        assertEquals(new UnitStatus().toString(), unknown[1].toString());

        // With the server stopped, the same video query ends in NETWORK_ERROR.
        server.stop();
        assertEquals(DraririaError.NETWORK_ERROR, unitStatus("SMA_VIDEO")[0]);
    }

    @Test
    public void optionSetterSetsChildFlagProxyAndVolume() throws Exception {
        initializeWithMedia("10001", "sma-g-media-secret");
        // The option setter is cached by the manager, like the ad objects.
        OptionSetterImpl options = manager.getOptionSetter(activity);
        assertSame(options, manager.getOptionSetter(activity));
        // The child flag is stored in upper case, so no reads back as NO.
        options.setChildYN("no");
        assertEquals("NO", manager.getChildYn());
        options.setVolumeOff(true);
        assertTrue(manager.getVolumeOff());

        // The proxy option moves requests under a /proxy prefix. The server still files them under
        // /unit/video, and their path field keeps the prefix.
        options.setUseCloudFrontProxy(true);
        unitStatus("SMA_VIDEO");
        List<JsonObject> requests = server.received("/unit/video");
        assertEquals("/proxy/unit/video", requests.get(requests.size() - 1).get("path").getAsString());
    }
}
