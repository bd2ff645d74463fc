/*
 * Holds the SDK's process-wide state in a singleton: the media id, user identity fields, the
 * child-directed flag, the advertising id and one lazily created instance of each ad type.
 * Initialization comes either from manifest metadata or from explicit ids. initializeCore stores
 * the ids, starts session and connection tracking and hands a wrapping listener to a_2.d().a. That
 * listener sets initialized, then notifies the caller, preloads rewarded video and flushes pending
 * offerwall stats. The ad getters return null until initialized is true. The identity getters join
 * the Base64 user id, the advertising id, a tag and the callback tag into pipe-separated strings,
 * which are URL-encoded on request.
 */
package app.drariria.manager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.nps.drariria.DraririaError;
import com.nps.drariria.adevent.AdEvent;
import com.nps.drariria.core.network.a_2;
import com.nps.drariria.core.util.DevUtils;
import com.nps.drariria.interstitial.InterstitialAd;
import com.nps.drariria.listener.DraririaInitializeListener;
import com.nps.drariria.model.IUnitStatus;
import com.nps.drariria.model.UnitStatus;
import com.nps.drariria.offerwall.OfferwallAd;
import com.nps.drariria.reward.RewardedVideoAd;
import com.nps.drariria.rewardedinterstitial.RewardedInterstitialAd;
import com.nps.drariria.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import adevent.AdEventImpl;
import analytics.SessionTracker;
import app.offerwall.OfferwallStats;
import connection.ConnectionMonitor;
import interstitial.InterstitialAdImpl;
import offerwall.OfferwallAdImpl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rewardedinterstitial.RewardedInterstitialAdImpl;
import rewardedvideo.RewardedVideoAdFactory;
import rewardedvideo.RewardedVideoAdImpl;
import util.DeviceIdProvider;
import util.Logger;
import util.UncaughtExceptionWrapper;

public class DraririaManager {
    /**
     * Guards instance creation, reads of initialized, the lazily created ad fields and the field
     * assignments in initializeCore.
     */
    private static final Object LOCK = new Object();
    private static DraririaManager instance;
    private RewardedVideoAd rewardedVideoAd;
    private RewardedInterstitialAd rewardedInterstitialAd;
    private AdEvent adEvent;
    private boolean initialized;
    private InterstitialAdImpl interstitialAd;
    private OfferwallAdImpl draririaOfferwallAdImpl;
    private OptionSetterImpl optionSetter;
    private Activity activity;
    /**
     * These fields start as "" rather than null. customUserData starts null, and subDomain is
     * later overwritten with whatever the metadata holds, which may be null.
     */
    private String rewardedCheckParam = "";
    private String mediaId = "";
    private String userId = "";
    private String extraUserInfo = "";
    private String advertisingId = "";
    private String childDirectedFlag = "";
    private String customUserData;
    private String callbackTag = "";
    private String subDomain = "";
    private boolean volumeOff;

    /**
     * Lazily creates the one instance under LOCK, so concurrent first calls share the same object.
     */
    public static DraririaManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DraririaManager();
            }
            return instance;
        }
    }


    /**
     * Called from the init callback after initialized is assigned, and loads only when that init
     * succeeded. The cast throws ClassCastException unless the factory produced a RewardedVideoAdImpl.
     */
    private void loadRewardedVideo() {
        if (initialized && a_2.d().k()) {
            ((RewardedVideoAdImpl) getRewardedVideoAd(getActivity())).load();
        }
    }

    public void initialize(final Activity activity, final DraririaInitializeListener draririaInitListener) {
        // Passes null for both the tag and the child flag, so callbackTag becomes null and
        // buildFullUserId then omits it, since TextUtils.isEmpty(null) is true.
        initializeFromMetaData(activity, draririaInitListener, null, null);
    }

    public void initializeWithTag(final Activity activity, final DraririaInitializeListener draririaInitListener, final String callbackTag) {
        initializeFromMetaData(activity, draririaInitListener, callbackTag, null);
    }

    /**
     * The caller's listener is called directly on failure, not through the wrapper in
     * initializeCore, so a failed metadata read leaves initialized unchanged. A missing metaData
     * bundle throws inside the try and ends in onInitialized(false).
     */
    public void initializeFromMetaData(final Activity activity, final DraririaInitializeListener draririaInitListener, String callbackTag, String childFlag) {
        try {
            ApplicationInfo applicationInfo =
                    activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // getInt returns 0 when the key is absent, which the check below rejects.
            int mediaId = metaData.getInt("drariria_media_id");
            String secret = metaData.getString("drariria_media_secret");
            // Assigned before validation, so it keeps the metadata value even when initialization
            // then fails.
            subDomain = metaData.getString("drariria_sub_domain");

            if (secret == null || mediaId <= 0) {
                draririaInitListener.onInitialized(false);
            } else {
                // The integer id is passed as a string, for example 1234 becomes "1234".
                initializeCore(activity, String.valueOf(mediaId), secret, callbackTag, childFlag, draririaInitListener);
            }
        } catch (Exception e) {
            draririaInitListener.onInitialized(false);
            Logger.exception("Failed to initialize", e);
        }
    }


    public void initializeWithMedia(final Activity activity, String mediaId, String secretKey, final DraririaInitializeListener draririaInitListener) {
        initializeWithMediaAndTag(activity, mediaId, secretKey, "", draririaInitListener);
    }

    public void initializeWithMediaAndTag(final Activity activity, String mediaId, String secretKey, String callbackTag, final DraririaInitializeListener draririaInitListener) {
        initializeCore(activity, mediaId, secretKey, callbackTag, "", draririaInitListener);
    }

    public void initializeCore(final Activity activity, String mediaId, String secretKey, String callbackTag, String childFlag, final DraririaInitializeListener draririaInitListener) {
        Logger.debug("input.initialize mediaId:" + mediaId + ", callbackTag:" + callbackTag);

        // Once an earlier init has succeeded, later calls report true at once and do none of the
        // setup again.
        if (initialized) {
            draririaInitListener.onInitialized(true);
            return;
        }

        synchronized (DraririaManager.LOCK) {
            // Wraps whatever default handler is current at the time of the call.
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionWrapper.wrap(Thread.getDefaultUncaughtExceptionHandler()));
            this.activity = activity;
            // The field keeps the caller's id even when dev settings replace the local mediaId
            // below. getMediaId and getUnitStatus then use the caller's value, while session
            // tracking and a_2.d().a receive the dev value.
            this.mediaId = mediaId;
            this.callbackTag = callbackTag;
            this.childDirectedFlag = childFlag;
            DevUtils.initDevMode(activity);
            if (DevUtils.checkDevServerInitSetting()) {
                mediaId = DevUtils.getMedia();
                secretKey = DevUtils.getSecretKey();
            }
        }

        // A non-numeric mediaId makes Integer.parseInt throw NumberFormatException here. Only the
        // metadata path catches it.
        SessionTracker.getInstance().start(activity.getApplicationContext(), Integer.parseInt(mediaId));
        ConnectionMonitor.getInstance().start(activity.getApplicationContext());

        Logger.info("sdk version: " + Utils.getSdkVersion() );
        // initialized is assigned before the caller is notified, so the caller's callback can
        // already use the getters. The follow-up steps run only when a listener was given, and
        // all but the video preload run on false as well.
        DraririaInitializeListener draririaInitializeListener = new DraririaInitializeListener() {
            @Override
            public void onInitialized(boolean draririaInit) {
                initialized = draririaInit;
                if (draririaInitListener != null) {
                    draririaInitListener.onInitialized(draririaInit);
                    // Depends on initialized having been set two lines above, since
                    // loadRewardedVideo checks it first.
                    loadRewardedVideo();
                    AppLifecycleHelper.register();
                    applyPendingResets(activity);
                }
            }
        };

        // Receives the possibly dev-replaced id and secret, and the wrapper rather than the
        // caller's listener.
        a_2.d().a(activity, mediaId, secretKey, draririaInitializeListener);

    }

    /**
     * Each kind of stored offerwall stat that is present is sent with false. A single resetAll
     * follows only if at least one kind was sent, so nothing is cleared when there was nothing to
     * send.
     */
    private void applyPendingResets(final Activity activity) {
        OfferwallStats.initKeyLists();
        boolean reset = false;
        if (OfferwallStats.hasAnyClick(activity)) {
            OfferwallStats.sendTabClickSummary(activity, false);
            reset = true;
        }
        if (OfferwallStats.hasOfferwallDt(activity)) {
            OfferwallStats.sendTabDuration(activity, false);
            reset = true;
        }
        if (OfferwallStats.hasAnyTab(activity)) {
            OfferwallStats.sendTabClick(activity, false);
            reset = true;
        }
        if (OfferwallStats.hasTabOrder(activity)) {
            OfferwallStats.sendTabOrder(activity, false);
            reset = true;
        }
        if (OfferwallStats.hasAnySorting(activity)) {
            OfferwallStats.sendSortingClick(activity, false);
            reset = true;
        }
        if (OfferwallStats.hasOfferwall2Runtime(activity)) {
            OfferwallStats.sendDuration(activity,false);
            reset = true;
        }
        if (reset) {
            OfferwallStats.resetAll(activity);
        }
    }

    /**
     * Returns the media id.
     */
    public String getMediaId() {
        return mediaId;
    }

    /**
     * Returns null before initialization. After that the first call creates the object and later
     * calls return it unchanged, even when a different activity is passed. The other ad getters
     * below follow the same pattern.
     */
    public OfferwallAd getOfferwallAd(final Activity activity) {
        synchronized (LOCK) {
            if (isInitialized()) {
                if (draririaOfferwallAdImpl == null) {
                    draririaOfferwallAdImpl = new OfferwallAdImpl(activity);
                }
                return draririaOfferwallAdImpl;
            }
        }

        return null;
    }

    public InterstitialAd getInterstitialAd(final Activity activity) {
        synchronized (LOCK) {
            if (isInitialized()) {
                if (interstitialAd == null) {
                    interstitialAd = new InterstitialAdImpl(activity);
                }
                return interstitialAd;
            }
        }

        return null;
    }

    public RewardedInterstitialAd getRewardedInterstitialAd(final Activity activity) {
        synchronized (LOCK) {
            if (isInitialized()) {
                if (rewardedInterstitialAd == null) {
                    rewardedInterstitialAd = new RewardedInterstitialAdImpl(activity);
                }
                return rewardedInterstitialAd;
            }
        }
        return null;
    }

    public boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    public AdEvent getAdEvent(final Activity activity) {
        synchronized (LOCK) {
            if (isInitialized()) {
                if (adEvent == null) {
                    adEvent = new AdEventImpl(activity);
                }
                return adEvent;
            }
        }

        return null;
    }

    public RewardedVideoAd getRewardedVideoAd(final Activity activity) {
        synchronized (LOCK) {
            if (isInitialized()) {
                if (rewardedVideoAd == null) {
                    // Unlike the other getters, the concrete type comes from
                    // RewardedVideoAdFactory.
                    rewardedVideoAd = RewardedVideoAdFactory.getInstance().create(activity);
                }
                return rewardedVideoAd;
            }
        }

        return null;
    }

    /**
     * Sets extra user information.
     * @param extraUserInfo Extra user information.
     */
    public void setExtraUserInfo(final String extraUserInfo) {
        this.extraUserInfo = extraUserInfo;
    }

    /**
     * Sets the user id. Cached rewarded ads are reset when it changes.
     * @param userId User id from publisher.
     */
    public boolean setUserId(final String userId) {
        Logger.debug("input.setUserId userId:" + userId);
        // The same id returns early without resetting. The method returns true on every path.
        if (this.userId.equals(userId)) {
            return true;
        }

        // Only the concrete implementations are reset, and this happens before the new id is
        // stored. Ads not yet created are skipped.
        if (rewardedVideoAd != null) {
            if (rewardedVideoAd instanceof RewardedVideoAdImpl) {
                ((RewardedVideoAdImpl) rewardedVideoAd).reset();
            }

        }

        if (rewardedInterstitialAd instanceof RewardedInterstitialAdImpl) {
            ((RewardedInterstitialAdImpl) rewardedInterstitialAd).reset();
        }

        this.userId = userId;
        return true;
    }

    public String getEncodedUserId() {
        // Uses the platform default charset with no padding and no line breaks. For example, "abc"
        // gives "YWJj" and "ab" gives "YWI" without a trailing '='.
        return Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public boolean hasActivity() {
        return activity != null;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Set the advertisingId.
     * @param advertisingId AdvertisingId from publisher.
     */
    public void setAdvertisingId(final String advertisingId) {
        this.advertisingId = advertisingId;
        a_2.d().b(this.advertisingId);
    }

    /**
     * Sets the advertising id without passing it on to the network layer.
     * @param advertisingId Advertising id from publisher.
     */
    public void setAdvertisingIdOnly(final String advertisingId) {
        this.advertisingId = advertisingId;
    }

    /**
     * Sets custom user data and passes it on to the network layer.
     * @param customUserData User-based attribute.
     */
    public void setCustomUserData(final String customUserData) {
        this.customUserData = customUserData;
        a_2.d().c(customUserData);
    }

    public String getCustomUserData() {
        return customUserData;
    }

    public String getFullUserId() {
        StringBuilder builder = new StringBuilder();
        builder.append(getEncodedUserId());
        // Gives "<encoded user id>|<advertising id>". For example, user "ab" with advertising id
        // "x" gives "YWI|x".
        builder.append("|" + advertisingId);
        return builder.toString();
    }

    public String getFullUserIdWithTag(String appToken) {
        StringBuilder builder = new StringBuilder();
        builder.append(getEncodedUserId());
        builder.append("|" + advertisingId);
        builder.append("|" + appToken);
        return builder.toString();
    }

    public boolean isUserIdEmpty() {
        return TextUtils.isEmpty(userId);
    }

    public void setRewardedCheckParam(String rewardedCheckParam) {
        this.rewardedCheckParam = rewardedCheckParam;
    }

    public String getRewardedCheckParam() {
        return rewardedCheckParam;
    }

    public void setUseCloudFrontProxy(boolean useCloudFrontProxy) {
        Logger.debug("input.setUseCloudFrontProxy : " + useCloudFrontProxy);
        a_2.d().a(useCloudFrontProxy);
    }

    /**
     * Returns null when initialization passed a null child flag.
     */
    public String getChildYn() {
        return childDirectedFlag;
    }

    public void setChildYn(String childFlag) {
        // Null is ignored and the stored value is kept. Other values are stored upper-cased, for
        // example "no" becomes "NO".
        if (childFlag != null) {
            childDirectedFlag = childFlag.toUpperCase();
        }
    }

    public void getUnitStatus(String appToken, final IUnitStatus callback) {
        Logger.debug("input.getUnitStatus : " + appToken);

        // Before initialization the callback is never invoked.
        if (!isInitialized()) {
            return;
        }

        final String unitId = appToken;
        Call<UnitStatus> unitStatus = a_2.l().getVideoUnitStatus(appToken, mediaId);

        // Query the video unit first and fall back to the offerwall unit
        a_2.d().a(unitStatus, new Callback<UnitStatus>() {
            @Override
            public void onResponse(Call<UnitStatus> call, Response<UnitStatus> response) {

                // A successful response passes its body with a null error. Any unsuccessful HTTP
                // response queries the offerwall unit with the same id, but a network failure of
                // the first call does not fall back.
                if (response.isSuccessful()) {
                    UnitStatus unitStatus = response.body();
                    Logger.debug("output.getUnitStatus : " + unitId + ", unitStatus : " + unitStatus);
                    callback.onResult(null, unitStatus);
                    return;
                } else {

                    Call<UnitStatus> unitStatus = a_2.l().getOfferwallUnitStatus(unitId, mediaId);
                    a_2.d().a(unitStatus, new Callback<UnitStatus>() {
                        @Override
                        public void onResponse(Call<UnitStatus> call, Response<UnitStatus> response) {

                            if (response.isSuccessful()) {
                                UnitStatus unitStatus = response.body();
                                Logger.debug("output.getUnitStatus : " + unitId + ", unitStatus : " + unitStatus);
                                callback.onResult(null, unitStatus);
                            } else {
                                Logger.error("getUnitStatus onResponse fail : " + response.errorBody());
                                Logger.debug("output.getUnitStatus : " + unitId + ", " + DraririaError.INVALID_REQUEST);
                                // Both failure branches report an error together with a new empty
                                // UnitStatus rather than null.
                                callback.onResult(DraririaError.INVALID_REQUEST, new UnitStatus());
                            }
                        }

                        @Override
                        public void onFailure(Call<UnitStatus> call, Throwable e) {
                            Logger.error("getUnitStatus onFailure : " + e);
                            Logger.debug("output.getUnitStatus : " + unitId + ", " + DraririaError.NETWORK_ERROR);
                            callback.onResult(DraririaError.NETWORK_ERROR, new UnitStatus());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<UnitStatus> call, Throwable e) {
                Logger.error("getUnitStatus onFailure : " + e);
                Logger.debug("output.getUnitStatus : " + unitId + ", " + DraririaError.NETWORK_ERROR);
                callback.onResult(DraririaError.NETWORK_ERROR, new UnitStatus());
            }
        });
    }


    public OptionSetterImpl getOptionSetter(Activity activity) {
        synchronized (LOCK) {
            // Created without regard to initialization, unlike the ad getters.
            if (optionSetter == null) {
                optionSetter = new OptionSetterImpl();
            }
            return optionSetter;
        }
    }

    public String getEncodedRewardedCheckParam() {
        String encodedCheckParam = "";
        try {
            // Encodes for use in a URL, for example "a b&c" becomes "a+b%26c". The catch keeps the
            // raw value, though Java always supports UTF-8.
            encodedCheckParam = URLEncoder.encode(rewardedCheckParam, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedCheckParam = rewardedCheckParam;
            Logger.error("getEncodedRewardedCheckParam error : " + e);
        }
        return encodedCheckParam;
    }

    public void fetchAdvertisingId(final a_2.h_2 callback) {
        // Takes the fixed-id branch when a_2.d().h() is true and the flag is not exactly "NO".
        // Null and "" both take this branch, and the callback then runs synchronously.
        if (a_2.d().h() && !"NO".equals(childDirectedFlag)) {
            advertisingId = "00000000-0000-0000-0000-000000000000";
            a_2.d().b(advertisingId);
            callback.a();
        } else {
            // Handler(Callback) binds to the calling thread's Looper, so this must run on a thread
            // that has one. The result and the callback arrive later on that thread.
            DeviceIdProvider.requestAdvertisingId(activity, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    advertisingId = (String) msg.obj;
                    a_2.d().b(advertisingId);
                    callback.a();
                    return true;
                }
            }));

            // Runs before the request completes, so it passes on the advertising id held at the
            // time of the call. The handler later passes on the new value.
            a_2.d().b(advertisingId);
        }
    }

    public String buildFullUserId(String tag) {
        StringBuffer sb = new StringBuffer();
        // For example, user "ab", advertising id "x" and tag "t" give "YWI|x|t", and a callbackTag
        // "cb" adds "|cb".
        sb.append(getEncodedUserId()).append('|').append(advertisingId).append('|').append(tag);
        if (!TextUtils.isEmpty(callbackTag)) {
            sb.append('|').append(callbackTag);
        }
        return sb.toString();
    }

    public String getEncodedFullUserId(String tag) {
        String encodedCheckParam = "";
        try {
            // Each '|' becomes %7C, so "YWI|x|t" is encoded as "YWI%7Cx%7Ct".
            encodedCheckParam = URLEncoder.encode(buildFullUserId(tag), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedCheckParam = buildFullUserId(tag);
            Logger.error("getEncodedFullUserId error : " + e);
        }
        return encodedCheckParam;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setVolumeOff(Boolean volumeOff) {
        // Unboxing a null Boolean here throws NullPointerException.
        this.volumeOff = volumeOff;
    }

    public Boolean getVolumeOff() {
        return volumeOff;
    }
}
