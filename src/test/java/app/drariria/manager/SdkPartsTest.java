/*
 * Checks the manager's supporting parts against a recording ad server. These are stored offerwall
 * stats that init sends as /event requests, the layout of the full user id, adapter version
 * checks, the save, send and reset cycle of the stats, and deep-link matching. Each test gets a
 * fresh SDK and a live activity. initialize blocks until the init callback answers, and event
 * polls the recorded /event bodies until one with the wanted name shows up. Stats are saved
 * against the activity, before or after init, and then read back through the params the server
 * received.
 */
package app.drariria.manager;

import static kr.co.sytarel.sma_g.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;
import app.offerwall.DeepLinkHelper;
import app.offerwall.OfferwallStats;
import kr.co.sytarel.sma_g.TestSupport;
import rewardedvideo.RewardedVideoAdImpl;

@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {
    private AdServer server;
    private Activity activity;
    private DraririaManager manager;

    @Before
    public void start() throws Exception {
        server = TestSupport.freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = DraririaManager.getInstance();
    }

    /**
     * Initializes media 10001 with the given callback tag, which becomes the last segment of
     * buildFullUserId. The init result is not checked.
     */
    private void initialize(String callbackTag) throws InterruptedException {
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        manager.initializeWithMediaAndTag(activity, "10001", "sma-g-media-secret", callbackTag, initialized::set);
        await(() -> initialized.get() != null);
    }

    /**
     * The params of the event that reached the ad server under name.
     */
    private JsonObject event(String name) throws InterruptedException {
        AtomicReference<JsonObject> found = new AtomicReference<>();
        // Every poll scans all /event requests and keeps the last match, so with several events of
        // one name the newest params win. Polling goes on until a match arrives.
        await(() -> {
            for (JsonObject request : server.received("/event")) {
                if (request.getAsJsonObject("body").get("name").getAsString().equals(name)) {
                    found.set(request.getAsJsonObject("body").getAsJsonObject("params"));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void storedStatsAreSentAfterInitThenCleared() throws Exception {
        // These stats are saved before init. Init must send them, tagged with mediaId 10001, and
        // then clear them.
        OfferwallStats.saveLongPair(activity, "SHARED_CLICK_CPA", 2, "SHARED_OFFERWALL_CLICK_DT_1", 1500);
        OfferwallStats.saveTabOrder(activity, "REC");
        initialize("");
        // The saved key SHARED_CLICK_CPA is sent as freeChargingStation3, and
        // SHARED_OFFERWALL_CLICK_DT_1 is sent as clickDT1 with its 1500 unchanged.
        assertEquals(2, event("offerwallTabClick").get("freeChargingStation3").getAsLong());
        assertEquals(10001, server.received("/event").get(0).getAsJsonObject("body").get("mediaId").getAsInt());
        assertEquals(1500, event("offerwallTabDuration").get("clickDT1").getAsLong());
        assertEquals("REC", event("offerwall2TabClickOrder").get("tabOrder1").getAsString());
        // Stats sent during init carry normalEnd false.
        assertFalse(event("offerwallTabClick").get("normalEnd").getAsBoolean());
        assertFalse(OfferwallStats.hasAnyClick(activity) || OfferwallStats.hasOfferwallDt(activity) || OfferwallStats.hasTabOrder(activity));

        // A second fresh SDK has nothing stored, so after a 300 ms wait the new server must have
        // received no /event request.
        server = TestSupport.freshSdk();
        manager = DraririaManager.getInstance();
        initialize("");
        Thread.sleep(300);
        assertTrue("nothing stored, nothing sent", server.received("/event").isEmpty());
    }

    @Test
    public void userIdentityBuildsTheFullIdsAndAChangeResetsTheLoadedVideo() throws Exception {
        initialize("c");
        RewardedVideoAdImpl video = (RewardedVideoAdImpl) manager.getRewardedVideoAd(activity);
        await(video::isLoaded);
        // Changing the user id drops the video loaded for the old user, so isLoaded turns false.
        manager.setUserId("ab");
        assertFalse(video.isLoaded());

        manager.setAdvertisingIdOnly("x");
        // The segments are joined with a bar: the encoded user id, the advertising id, the given
        // tag, then the callback tag from init. Here ab encodes to YWI, which gives YWI|x|t|c.
        assertEquals("YWI", manager.getEncodedUserId());
        assertEquals("YWI|x", manager.getFullUserId());
        assertEquals("YWI|x|t", manager.getFullUserIdWithTag("t"));
        assertEquals("YWI|x|t|c", manager.buildFullUserId("t"));
        // The encoded form turns each bar into %7C.
        assertEquals("YWI%7Cx%7Ct%7Cc", manager.getEncodedFullUserId("t"));
        manager.setRewardedCheckParam("a b&c");
        // The check param is form-encoded: a space becomes + and & becomes %26.
        assertEquals("a+b%26c", manager.getEncodedRewardedCheckParam());
    }

    @Test
    public void fullUserIdHasNoCallbackTagSegmentWithoutATag() throws Exception {
        initialize("");
        manager.setUserId("ab");
        // With an empty callback tag the last segment is left out. The advertising id segment is
        // empty in this run, hence the two bars in a row.
        assertEquals("YWI||t", manager.buildFullUserId("t"));
    }

    @Test
    public void adapterVersionsWarnOnMismatchAndEnforceMinimums() throws Exception {
        AdapterVersionChecker.initAdapterVersions();
        // A matching admob version and an unknown adapter both pass without any ERROR log.
        AdapterVersionChecker.warnIfAdapterMissing("22.3.0.6", "admob");
        AdapterVersionChecker.warnIfAdapterMissing("1.0", "unknown");
        assertTrue(ShadowLog.getLogsForTag("Drariria").stream().noneMatch(log -> log.type == Log.ERROR));
        AdapterVersionChecker.warnIfAdapterMissing("22.3.0.6.0", "admanager");
        assertTrue(ShadowLog.getLogsForTag("Drariria").get(0).msg.contains("admanager Adapter 22.3.0.6"));

        // Each row holds an adapter, its lowest accepted version, and a version below that must
        // throw InvalidVersionException. For admanager, for example, 18 is below 19.4.0.2.
        String[][] minimums = {{"max", "9.14.9.0", "9.14.8.9"}, {"admob", "19.4.0.2", "19.3.9"}, {"admobdf", "19.4.0.2", "19.4.0.1"},
                {"admanager", "19.4.0.2", "18"}, {"vungle", "6.8.0.2", "6.8.0.1"}, {"pangle", "4.6.0.3.0", "4.6.0.2.9"},
                {"chartboost", "8.2.9.0", "8.2.8.9"}};
        AdapterVersionChecker.checkAdapterVersion("22.3.0.6", "admob");
        for (String[] minimum : minimums) {
            AdapterVersionChecker.checkAdapterVersion(minimum[1], minimum[0]);
            // A -snapshot suffix on the minimum version is still accepted.
            AdapterVersionChecker.checkAdapterVersion(minimum[1] + "-snapshot", minimum[0]);
            try {
                AdapterVersionChecker.checkAdapterVersion(minimum[2], minimum[0]);
                fail(minimum[0] + " below its minimum");
            } catch (AdapterVersionChecker.InvalidVersionException expected) {
            }
        }
        try {
            // An unknown adapter is always rejected, with a message of name:version followed by
            // fixed text.
            AdapterVersionChecker.checkAdapterVersion("99.0", "unknown");
            fail("unknown adapter");
        } catch (AdapterVersionChecker.InvalidVersionException expected) {
            assertEquals("unknown:99.0 is invalid version Please check the version!", expected.getMessage());
        }
    }

    @Test
    public void offerwallStatsAreSavedSentAndReset() throws Exception {
        initialize("");
        // saveTabOrderAt fills a given slot and saveTabOrder takes the next free one. CPA goes to
        // slot 2, REC then takes slot 1, and CPI skips to slot 3, so the order reads REC CPA CPI.
        OfferwallStats.saveTabOrderAt(activity, 2, "CPA");
        OfferwallStats.saveTabOrder(activity, "REC");
        OfferwallStats.saveTabOrder(activity, "CPI");
        // SNS, saved at slot 6, does not appear as tabOrder4.
        OfferwallStats.saveTabOrderAt(activity, 6, "SNS");
        // The flag passed to the send call arrives as normalEnd.
        OfferwallStats.sendTabOrder(activity, true);
        JsonObject order = event("offerwall2TabClickOrder");
        assertEquals("REC CPA CPI", order.get("tabOrder1").getAsString() + " " + order.get("tabOrder2").getAsString()
                + " " + order.get("tabOrder3").getAsString());
        assertFalse(order.has("tabOrder4"));
        assertTrue(order.get("normalEnd").getAsBoolean());

        HashMap<String, Long> values = new HashMap<>();
        values.put("DT_REC", 2500L);
        values.put("CPA", 3L);
        values.put("CPI_LATEST", 1L);
        values.put("REC_LATEST", -1L);
        // Saves a 9000 ms runtime with a map of tab durations, tab clicks and sort clicks. The
        // second call, with an empty map and zero runtime, leaves those values in place.
        OfferwallStats.saveRuntimeAndMap(activity, values, 9000L);
        OfferwallStats.saveRuntimeAndMap(activity, new HashMap<>(), 0L);
        assertTrue(OfferwallStats.hasOfferwall2Runtime(activity) && OfferwallStats.hasAnyTab(activity) && OfferwallStats.hasAnySorting(activity));
        OfferwallStats.sendDuration(activity, false);
        JsonObject duration = event("offerwall2Duration");
        // Durations are sent in seconds, so DT_REC at 2500 ms arrives as 2.5.
        assertEquals(2.5, duration.get("DT_REC").getAsDouble(), 0);
        assertEquals(9000, duration.get("offerwallRuntime").getAsLong());
        assertTrue(duration.get("nonAction").getAsBoolean());
        OfferwallStats.sendTabClick(activity, false);
        assertEquals(3, event("offerwall2TabClk").get("CPA").getAsLong());
        OfferwallStats.sendSortingClick(activity, false);
        JsonObject sorting = event("offerwall2ListSortingClk");
        // A sort count of 1 is sent, while REC_LATEST at -1 is left out.
        assertEquals(1, sorting.get("CPI_LATEST").getAsLong());
        assertFalse(sorting.has("REC_LATEST"));

        // saveLongPair stores two keyed longs at once. The scroll DT for slot 7 is sent as
        // scrollDT7, and SHARED_CLICK_HELP is sent as participationList3.
        OfferwallStats.saveLongPair(activity, "SHARED_OFFERWALL_SCROLL_DT_7", 5, "SHARED_CLICK_HELP", 1);
        assertTrue(OfferwallStats.hasOfferwallDt(activity) && OfferwallStats.hasAnyClick(activity));
        OfferwallStats.sendTabDuration(activity, false);
        assertEquals(5, event("offerwallTabDuration").get("scrollDT7").getAsLong());
        OfferwallStats.sendTabClickSummary(activity, false);
        assertEquals(1, event("offerwallTabClick").get("participationList3").getAsLong());

        // resetAll clears every store that the check below tests.
        OfferwallStats.resetAll(activity);
        assertFalse(OfferwallStats.hasTabOrder(activity) || OfferwallStats.hasOfferwall2Runtime(activity) || OfferwallStats.hasAnyTab(activity)
                || OfferwallStats.hasAnySorting(activity) || OfferwallStats.hasOfferwallDt(activity) || OfferwallStats.hasAnyClick(activity));
    }

    @Test
    public void deepLinksMatchThePatternOrAnActivity() throws Exception {
        // Init is started without waiting for its answer.
        manager.initialize(activity, initialized -> { });
        DeepLinkHelper links = DeepLinkHelper.getInstance();
        // A draririasmag link to offer.drariria.com is supported with four path segments. Three
        // segments are rejected, and so is an empty string.
        assertTrue(links.isSupportedLink(activity, "draririasmag://offer.drariria.com/12/name_x/3/4"));
        assertFalse(links.isSupportedLink(activity, "draririasmag://offer.drariria.com/12/name_x/3"));
        assertFalse(links.isSupportedLink(activity, ""));
        String market = "market://details?id=some.app";
        // A market link counts as supported only once some activity resolves it, so adding a
        // resolver for that intent changes the answer.
        assertFalse(links.isSupportedLink(activity, market));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "test.store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        assertTrue(links.isSupportedLink(activity, market));

        // extractPathSegment returns the second path segment, or an empty string for an empty
        // link.
        assertEquals("name_x", links.extractPathSegment("draririasmag://offer.drariria.com/12/name_x/3/4"));
        assertEquals("", links.extractPathSegment(""));
        // Type flags decode to names: 5 gives CPI and CPA, and 15 gives all four, in the order
        // CPS, CPI, CPE, CPA.
        assertEquals(Arrays.asList("CPI", "CPA"), links.decodeTypeFlags(5));
        assertEquals(Arrays.asList("CPS", "CPI", "CPE", "CPA"), links.decodeTypeFlags(15));
    }
}
