package tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the Tapjoy offerwall service (an ad service, not rebuilt): connects with any
 * non-empty key, and shows its offerwall only while connected.
 */
public class Tapjoy {
    public interface Listener {
        void onSuccess();

        void onFailure(String reason);
    }

    private static boolean connected;

    public static void connect(Context context, String sdkKey, Listener listener) {
        connected = !TextUtils.isEmpty(sdkKey);
        if (connected) {
            listener.onSuccess();
        } else {
            listener.onFailure("empty sdk key");
        }
    }

    public static void showOfferwall(Activity activity, Listener listener) {
        if (connected) {
            listener.onSuccess();
        } else {
            listener.onFailure("not connected");
        }
    }
}
