/*
 * Fetches one rewarded video from the ad server and keeps the JSON answer as the loaded ad. load
 * sends the media id and full user id from DraririaManager through the shared network client. On
 * success the callback stores the body; a refusal or failure is only logged, so isLoaded stays
 * false. reset clears the stored answer, so a new user needs a new load.
 */
package rewardedvideo;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.nps.drariria.core.network.a_2;
import com.nps.drariria.reward.RewardedVideoAd;

import app.drariria.manager.DraririaManager;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.Logger;

public class RewardedVideoAdImpl implements RewardedVideoAd {
    private final Activity activity;
    /**
     * Null until a successful answer arrives, and null again after reset; isLoaded reads only
     * this.
     */
    private JsonObject loadedAd;

    public RewardedVideoAdImpl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the ad server for a rewarded video for the current user and keeps its answer.
     */
    public void load() {
        DraririaManager manager = DraririaManager.getInstance();
        a_2.d().a(a_2.l().getRewardedVideo(manager.getMediaId(), manager.getFullUserId()), new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    loadedAd = response.body();
                } else {
                    Logger.error("rewarded video refused: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Logger.error("rewarded video failed: " + e);
            }
        });
    }

    public boolean isLoaded() {
        return loadedAd != null;
    }

    /**
     * Drops the video loaded for the previous user.
     */
    public void reset() {
        loadedAd = null;
    }
}
