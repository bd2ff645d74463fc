/*
 * Marker interface with no methods; AdEventImpl implements it for an activity.
 */
package com.nps.drariria.adevent;

public interface AdEvent {
}
