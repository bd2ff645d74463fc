/*
 * Holds the activity an InterstitialAd is made for and adds no behaviour.
 */
package interstitial;

import android.app.Activity;

import com.nps.drariria.interstitial.InterstitialAd;

public class InterstitialAdImpl implements InterstitialAd {
    private final Activity activity;

    public InterstitialAdImpl(Activity activity) {
        this.activity = activity;
    }
}
