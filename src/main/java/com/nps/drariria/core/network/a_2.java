package com.nps.drariria.core.network;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nps.drariria.core.util.DevUtils;
import com.nps.drariria.listener.DraririaInitializeListener;
import com.nps.drariria.model.UnitStatus;
import com.nps.drariria.util.nrest.Callback;
import com.nps.drariria.util.nrest.Executor;
import com.nps.drariria.util.nrest.Response;

import java.lang.reflect.Type;

/**
 * The SDK's network core and its server API. Requests go to the dev server when one is set
 * (DevUtils), else to HOST, under /proxy when the proxy is on, and carry the advertising id and
 * custom user data last handed in. The settings come from the server's answer to init.
 */
public class a_2 {
    private static final String HOST = "https://sdk.drariria.com";
    private static a_2 instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JsonObject settings = new JsonObject();
    private String advertisingId = "";
    private String customUserData;
    private boolean useProxy;

    /**
     * Called back once the advertising id is known.
     */
    public interface h_2 {
        void a();
    }

    public static synchronized a_2 d() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /**
     * The server API, which this core serves.
     */
    public static a_2 l() {
        return d();
    }

    /**
     * Authenticates the media with the server; the listener hears true once the server accepts
     * it, on the main thread.
     */
    public void a(Activity activity, String mediaId, String secretKey, final DraririaInitializeListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("mediaId", mediaId);
        body.addProperty("secret", secretKey);
        a(this.<JsonObject>call("POST", "/init", body, JsonObject.class), new Callback<JsonObject>() {
            @Override
            public void onResponse(Executor<JsonObject> executor, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    settings = response.body();
                }
                listener.onInitialized(response.isSuccessful());
            }

            @Override
            public void onFailure(Executor<JsonObject> executor, Throwable e) {
                listener.onInitialized(false);
            }
        });
    }

    /**
     * Runs the call off the main thread and calls back on it.
     */
    public <T> void a(final Executor<T> executor, final Callback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response<T> response = executor.execute();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(executor, response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(executor, e);
                        }
                    });
                }
            }
        }).start();
    }

    public void b(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void c(String customUserData) {
        this.customUserData = customUserData;
    }

    public void a(boolean useProxy) {
        this.useProxy = useProxy;
    }

    /**
     * The server's child policy: the advertising id stays zero.
     */
    public boolean h() {
        return setting("childPolicy");
    }

    /**
     * The server asks for the rewarded video to be preloaded after init.
     */
    public boolean k() {
        return setting("preloadVideo");
    }

    public String url(String path) {
        String host = DevUtils.getServer() != null ? DevUtils.getServer() : HOST;
        return host + (useProxy ? "/proxy" : "") + path;
    }

    public Executor<UnitStatus> getVideoUnitStatus(String appToken, String mediaId) {
        return call("GET", "/unit/video", null, UnitStatus.class, "appToken", appToken, "mediaId", mediaId);
    }

    public Executor<UnitStatus> getOfferwallUnitStatus(String unitId, String mediaId) {
        return call("GET", "/unit/offerwall", null, UnitStatus.class, "unitId", unitId, "mediaId", mediaId);
    }

    public Executor<JsonObject> getRewardedVideo(String mediaId, String userId) {
        return call("GET", "/rewardedVideo", null, JsonObject.class, "mediaId", mediaId, "userId", userId);
    }

    public Executor<JsonObject> logEvent(JsonObject event) {
        return call("POST", "/event", event, JsonObject.class);
    }

    private boolean setting(String name) {
        JsonElement value = settings.get(name);
        return value != null && value.getAsBoolean();
    }

    private <T> Executor<T> call(String method, String path, JsonObject body, Type type, String... query) {
        Uri.Builder builder = Uri.parse(url(path)).buildUpon();
        for (int i = 0; i < query.length; i += 2) {
            builder.appendQueryParameter(query[i], query[i + 1]);
        }
        builder.appendQueryParameter("adid", advertisingId);
        if (customUserData != null) {
            builder.appendQueryParameter("custom", customUserData);
        }
        return new Executor<>(method, builder.build().toString(), body == null ? null : body.toString(), type);
    }
}
