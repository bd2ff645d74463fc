/*
 * Marker interface with no methods; InterstitialAdImpl implements it for an activity.
 */
package com.nps.drariria.interstitial;

public interface InterstitialAd {
}
