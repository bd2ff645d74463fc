/*
 * Each request starts a new thread, so the blocking id lookup never runs on the caller's thread.
 * The handler's own thread then gets a message with what set to 0.
 */
package util;

import android.content.Context;
import android.os.Handler;

import adid.AdvertisingIdService;

/**
 * Reads the device's advertising id from Google Play services off the main thread and hands it to
 * the handler as the message's obj.
 */
public class DeviceIdProvider {
    public static void requestAdvertisingId(final Context context, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(0, AdvertisingIdService.getId(context)));
            }
        }).start();
    }
}
