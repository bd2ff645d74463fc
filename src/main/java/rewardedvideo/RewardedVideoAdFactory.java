/*
 * The one shared factory builds a new RewardedVideoAdImpl for the given activity on every create
 * call and caches nothing.
 */
package rewardedvideo;

import android.app.Activity;

import com.nps.drariria.reward.RewardedVideoAd;

public class RewardedVideoAdFactory {
    private static final RewardedVideoAdFactory instance = new RewardedVideoAdFactory();

    public static RewardedVideoAdFactory getInstance() {
        return instance;
    }

    public RewardedVideoAd create(Activity activity) {
        return new RewardedVideoAdImpl(activity);
    }
}
