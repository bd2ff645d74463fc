package admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the rewarded-video ad service (an ad service, not rebuilt): a video loads on the
 * main thread for any non-empty ad key, and showing it grants its reward at once. An empty key
 * fails to load.
 */
public class RewardedVideoService {
    public interface LoadListener {
        void onLoaded(RewardedVideo video);

        void onFailed(String reason);
    }

    public interface RewardListener {
        void onRewarded(String adKey);
    }

    public static void load(Context context, final String adKey, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adKey)) {
                    listener.onFailed("empty ad key");
                } else {
                    listener.onLoaded(new RewardedVideo(adKey));
                }
            }
        });
    }

    public static class RewardedVideo {
        private final String adKey;

        RewardedVideo(String adKey) {
            this.adKey = adKey;
        }

        public void show(Activity activity, RewardListener listener) {
            listener.onRewarded(adKey);
        }
    }
}
