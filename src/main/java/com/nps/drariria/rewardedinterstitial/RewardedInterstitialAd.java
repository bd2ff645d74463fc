/*
 * Marker interface with no methods declared.
 */
package com.nps.drariria.rewardedinterstitial;

public interface RewardedInterstitialAd {
}
