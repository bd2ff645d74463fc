/*
 * Marker interface with no methods declared.
 */
package com.nps.drariria.reward;

public interface RewardedVideoAd {
}
