/*
 * d() builds one instance that holds the shared OkHttp client, a main-thread handler and the
 * mutable request state. l() builds a fresh Retrofit API over that client on every call, so a
 * change of host or proxy applies to the next API that is built. The interceptor reads the
 * advertising id and custom data when each request goes out, not when the call is built. The init
 * answer replaces settings, which h() and k() read as booleans that default to false.
 */
package com.nps.drariria.core.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nps.drariria.core.util.DevUtils;
import com.nps.drariria.listener.DraririaInitializeListener;
import com.nps.drariria.model.UnitStatus;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The SDK's network core and its server API. Requests go to the dev server when one is set
 * (DevUtils), else to HOST, under /proxy when the proxy is on, and carry the advertising id and
 * custom user data last handed in. Answers come back on the main thread. The settings come from
 * the server's answer to init.
 */
public class a_2 {
    private static final String HOST = "https://sdk.drariria.com";
    private static a_2 instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The interceptor reads advertisingId and customUserData as each request leaves, so a call
     * built before b() or c() still carries the newer values if it is sent afterwards.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // adid is always added, as the empty string until b() is called; custom is added only
            // when it is non-null.
            HttpUrl.Builder url = chain.request().url().newBuilder().addQueryParameter("adid", advertisingId);
            if (customUserData != null) {
                url.addQueryParameter("custom", customUserData);
            }
            return chain.proceed(chain.request().newBuilder().url(url.build()).build());
        }
    }).build();
    /**
     * Starts empty, so h() and k() answer false until an init succeeds.
     */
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

    /**
     * Created lazily under the class lock; the static helpers l() and url() all go through this
     * one instance.
     */
    public static synchronized a_2 d() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /**
     * The ad server's API.
     */
    public interface Api {
        @POST("init")
        Call<JsonObject> init(@Body JsonObject body);

        @GET("unit/video")
        Call<UnitStatus> getVideoUnitStatus(@Query("appToken") String appToken, @Query("mediaId") String mediaId);

        @GET("unit/offerwall")
        Call<UnitStatus> getOfferwallUnitStatus(@Query("unitId") String unitId, @Query("mediaId") String mediaId);

        @GET("rewardedVideo")
        Call<JsonObject> getRewardedVideo(@Query("mediaId") String mediaId, @Query("userId") String userId);

        @POST("event")
        Call<JsonObject> logEvent(@Body JsonObject event);
    }

    /**
     * The server API on the host that is set now.
     */
    public static Api l() {
        // A new Retrofit is built on each call, so its base URL follows the current dev server and
        // proxy flag. For example, with the proxy on and no dev server, the base is HOST followed
        // by /proxy/.
        return new Retrofit.Builder()
                .baseUrl(d().url("/"))
                .client(d().client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        d().mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }

    /**
     * Authenticates the media with the server; the listener hears true once the server accepts
     * it, on the main thread.
     */
    public void a(Activity activity, String mediaId, String secretKey, final DraririaInitializeListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("mediaId", mediaId);
        body.addProperty("secret", secretKey);
        a(l().init(body), new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // Only a successful answer replaces settings. A refused answer keeps the
                    // earlier settings, and the listener hears false.
                    settings = response.body();
                }
                listener.onInitialized(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                // A network failure also reports false, so the listener cannot tell a refusal from
                // a failure.
                listener.onInitialized(false);
            }
        });
    }

    /**
     * Enqueues the call asynchronously; init here and the events from SessionTracker both go
     * through this method.
     */
    public <T> void a(Call<T> call, Callback<T> callback) {
        call.enqueue(callback);
    }

    public void b(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void c(String customUserData) {
        this.customUserData = customUserData;
    }

    /**
     * Affects only the URLs and APIs built after this call, through url() and l().
     */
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

    /**
     * A dev server set by initDevMode wins over HOST. For example, url("/offerwall") gives HOST
     * plus /offerwall with the proxy off, and HOST plus /proxy/offerwall with it on.
     */
    public String url(String path) {
        String host = DevUtils.getServer() != null ? DevUtils.getServer() : HOST;
        return host + (useProxy ? "/proxy" : "") + path;
    }

    private boolean setting(String name) {
        // A missing key reads as false, so settings that the server leaves out never turn a
        // feature on.
        JsonElement value = settings.get(name);
        return value != null && value.getAsBoolean();
    }
}
