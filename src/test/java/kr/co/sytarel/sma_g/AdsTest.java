/*
 * Drives the bridge from TestSupport as the web page would, then reads the last script loaded into
 * the browser to see the answer. For a rewarded video, the bridge encrypts the consume key and
 * argv with the public key the page sent. The offerwall opens only once init is done and the page
 * has named a user. Tapjoy calls succeed only after an init with a key.
 */
package kr.co.sytarel.sma_g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import app.drariria.manager.DraririaManager;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends TestSupport {
    @Test
    public void rewardedVideoRewardsTheSealedArgvThroughTheConsumeKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Opening the video first asks the page for a consume key.
        bridge.openAdMobVideoAd("video-key", "argv-9");
        assertEquals("javascript:BRIDGE.requestConsumeKey();", lastLoaded(activity));

        // The page answers with key 42 and a Base64 public key. The bridge replies with 42:argv-9,
        // encrypted with RSA.
        bridge.onRequestConsumeKey("42", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        String prefix = "javascript:BRIDGE.onNativeResponse('openAdMobVideoAd', '";
        String script = lastLoaded(activity);
        assertEquals(prefix, script.substring(0, prefix.length()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Cutting off the prefix and the last three characters, the quote, the parenthesis and the
        // semicolon, leaves the Base64 ciphertext. Decrypting it with PKCS1 and the private key
        // recovers 42:argv-9.
        byte[] sealed = Base64.decode(script.substring(prefix.length(), script.length() - 3), Base64.DEFAULT);
        assertEquals("42:argv-9", new String(cipher.doFinal(sealed), "UTF-8"));
    }

    @Test
    public void rewardedVideoThatFailsToLoadTellsThePage() {
        // An empty ad key fails at once and the page gets fail.
        bridge.openAdMobVideoAd("", "argv");
        assertEquals(response("openAdMobVideoAd", "fail"), lastLoaded(activity));
    }

    @Test
    public void offerwallOpensForTheUserAfterInitOnly() throws Exception {
        bridge.openOfferWalls("SMA_OFFERWALL", "10", "20");
        assertEquals("no user yet", response("openOfferWalls", "fail"), lastLoaded(activity));

        // pageReady on /page/main sets the user ab. The offerwall URL then carries userId
        // YWI|adId|SMA_OFFERWALL percent-encoded, and checkParam 10,20 with its comma as %2C.
        bridge.pageReady("/page/main", "ab");
        bridge.openOfferWalls("SMA_OFFERWALL", "10", "20");
        assertEquals(response("openOfferWalls", "success"), lastLoaded(activity));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String adId = DraririaManager.getInstance().getAdvertisingId();
        assertEquals(TestSupport.server.address() + "/offerwall?unitId=SMA_OFFERWALL&userId=YWI%7C" + adId
                + "%7CSMA_OFFERWALL&checkParam=10%2C20", opened.getDataString());

        // A fresh SDK is not initialized, so the call fails and starts no activity.
        TestSupport.freshSdk();
        bridge.openOfferWalls("SMA_OFFERWALL", "10", "20");
        assertEquals("before init", response("openOfferWalls", "fail"), lastLoaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapjoyShowsOnlyOnceConnected() {
        // An empty Tapjoy key fails the init, and the wall then refuses to open.
        bridge.initTapjoyAd("");
        assertEquals(response("initTapjoyAd", "fail"), lastLoaded(activity));
        bridge.openTapjoyOfferWalls();
        assertEquals(response("openTapjoyOfferWalls", "fail"), lastLoaded(activity));

        bridge.initTapjoyAd("tapjoy-key");
        assertEquals(response("initTapjoyAd", "success"), lastLoaded(activity));
        bridge.openTapjoyOfferWalls();
        assertTrue(lastLoaded(activity).endsWith("'openTapjoyOfferWalls', 'success');"));
    }
}
