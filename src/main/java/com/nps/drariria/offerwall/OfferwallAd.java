/*
 * OfferwallAdImpl implements this by opening the page in a view intent.
 */
package com.nps.drariria.offerwall;

public interface OfferwallAd {
    /**
     * Opens the offerwall of unitId for the current user. False when it can't be opened.
     */
    boolean show(String unitId);
}
