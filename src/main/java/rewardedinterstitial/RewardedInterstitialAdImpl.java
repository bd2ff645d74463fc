/*
 * Keeps the activity it was built with; reset has nothing to drop, since this class never loads or
 * stores an ad.
 */
package rewardedinterstitial;

import android.app.Activity;

import com.nps.drariria.rewardedinterstitial.RewardedInterstitialAd;

public class RewardedInterstitialAdImpl implements RewardedInterstitialAd {
    private final Activity activity;

    public RewardedInterstitialAdImpl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Drops what was loaded for the previous user. Nothing is loaded here yet.
     */
    public void reset() {
    }
}
