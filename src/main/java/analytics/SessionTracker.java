/*
 * Keeps one session for the whole process. start records the media and draws a fresh random
 * session id, and each logEvent then sends an event object tagged with both through the network
 * core's API. Events logged before start carry media 0 and a null session id. The send is
 * asynchronous, and only refusals and failures are logged.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nps.drariria.core.network.a_2;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.Logger;

/**
 * A session for the initialized media. Each event goes to the ad server with its bundle's values,
 * the media and the session.
 */
public class SessionTracker {
    private static SessionTracker instance;
    private int mediaId;
    private String sessionId;

    public static synchronized SessionTracker getInstance() {
        if (instance == null) {
            instance = new SessionTracker();
        }
        return instance;
    }

    public void start(Context context, int mediaId) {
        this.mediaId = mediaId;
        this.sessionId = UUID.randomUUID().toString();
        Logger.debug("session " + sessionId + " started for media " + mediaId);
    }

    public void logEvent(final String name, Bundle bundle) {
        JsonObject params = new JsonObject();
        for (String key : bundle.keySet()) {
            // Gson turns each bundle value into a JSON tree, so numbers, booleans and nested
            // values keep their JSON shape; an empty bundle gives an empty params object.
            params.add(key, new Gson().toJsonTree(bundle.get(key)));
        }
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        event.addProperty("mediaId", mediaId);
        event.addProperty("sessionId", sessionId);
        event.add("params", params);
        // Enqueued through a_2's a(call, callback), so the call never blocks the caller; both
        // callbacks run on the main thread through the executor that l() sets.
        a_2.d().a(a_2.l().logEvent(event), new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Logger.error("logEvent " + name + " refused: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Logger.error("logEvent " + name + " failed: " + e);
            }
        });
    }
}
