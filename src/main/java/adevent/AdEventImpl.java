/*
 * Holds the activity an AdEvent is made for and adds no behaviour of its own.
 */
package adevent;

import android.app.Activity;

import com.nps.drariria.adevent.AdEvent;

public class AdEventImpl implements AdEvent {
    private final Activity activity;

    public AdEventImpl(Activity activity) {
        this.activity = activity;
    }
}
