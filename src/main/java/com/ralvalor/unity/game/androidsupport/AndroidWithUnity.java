/*
 * Connects a Unity game's Android side to ad mediation, attribution and analytics, purchase
 * verification and a few stored flags, all through one singleton. onCreate must run first with the
 * Unity activity. It builds the purchase verifier and opens the "AD" preferences. It then creates
 * the eCPM and ad-words trackers and the cloud save manager, starts the MAX ad manager and
 * registers the ad listener. Ad calls are passed to the ad manager, and its revenue callbacks go
 * to Firebase, Adjust and the ad-words tracker. Adjust events sent before ad initialization
 * completes are held in a set and sent once the manager reports completion.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Log;
import android.util.TypedValue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.MaxAd;
import com.zenratra.core.plugin.BaseAgent;
import com.zenratra.sdk.dataacqu.YFDataAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.RalvalorMaxAdManager;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdContext;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdEventListener;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AndroidWithUnity {
    /**
     * Built when the class loads; with the constructor private, getInstance always returns this
     * one object.
     */
    private static final AndroidWithUnity ourInstance = new AndroidWithUnity();

    public static AndroidWithUnity getInstance() {
        return ourInstance;
    }

    static String TAG = "AndroidWithUnity";

    /**
     * Set by onCreate and cleared by onDestroy; the methods that use it need to be called between
     * those two.
     */
    private Activity m_unityActivity;

    private RalvalorMaxAdManager m_ralvalorMaxAdManager;

    /**
     * Stays false until the ad manager's initialization callback runs; sendAdjustEvent checks it
     * to choose between tracking now and caching.
     */
    private boolean _adIsInitialized;

    /**
     * Being a set, a name sent twice before initialization is tracked only once when flushed, and
     * the flush order need not match the order of sending.
     */
    private final HashSet<String> _cachedAdjustEvents = new HashSet<>();

    /**
     * The "AD" preferences, which hold the RemoveAD, goldenAim, beginner_pack_ and mainPageUI
     * entries.
     */
    private SharedPreferences m_save;

    private AdWordsTrack m_adwordsTrack;

    private CloudSaveManager m_cloudSaveManager;

    private EcpmTrack m_ecpmTrack;

    private AndroidWithUnity() {
    }

    /**
     * Built in onCreate; only VerifyIapPurchase checks it for null, so the two status getters need
     * onCreate to have run.
     */
    Unity2AndroidPurchaseVerify m_iapVerify;

    /**
     * True between onResume and onPause.
     */
    boolean m_isResumed;

    /**
     * The eCPM tracker is built before AdWordsTrack because AdWordsTrack receives it. The
     * completion callback is set before the ad manager's onCreate, so it is in place while that
     * call runs.
     */
    public void onCreate(Activity unityActivity) {
        m_unityActivity = unityActivity;
        m_iapVerify = new Unity2AndroidPurchaseVerify();
        m_iapVerify.init(unityActivity);
        m_save = m_unityActivity.getSharedPreferences("AD", 0);

        m_ecpmTrack = new EcpmTrack(this);
        m_adwordsTrack = new AdWordsTrack(this, m_ecpmTrack);
        m_cloudSaveManager = new CloudSaveManager(unityActivity);
        m_cloudSaveManager.onAppStartup();

        m_ralvalorMaxAdManager = new RalvalorMaxAdManager(new RalvalorAdPolicy());
        m_ralvalorMaxAdManager.setOnInitializeCompleted(() -> {
            onAdInitializeCompleted();
            return null;
        });
        m_ralvalorMaxAdManager.onCreate(m_unityActivity);
        m_ralvalorMaxAdManager.setEventListener(m_adListener);
    }

    public Activity getActivity(){
        return m_unityActivity;
    }

    public void onDestroy() {
        m_ralvalorMaxAdManager.onDestroy();
        m_unityActivity = null;
    }

    public CloudSaveManager getCloudSaveManager(){
        return m_cloudSaveManager;
    }

    /**
     * The flag is set first so that events sent from now on go straight to Adjust. Adjust is then
     * set up with the application before the cached events are flushed into it.
     */
    private void onAdInitializeCompleted() {
        this._adIsInitialized = true;
        RalvalorAdjust.setup(m_unityActivity.getApplication());
        sendCachedAdjustEvents();
    }

    /**
     * Tracks each cached name once and then empties the set, so a later flush cannot send them
     * again.
     */
    private void sendCachedAdjustEvents() {
        if (_cachedAdjustEvents.size() == 0) {
            return;
        }
        for (String adjustEvent : _cachedAdjustEvents) {
            Adjust.trackEvent(new AdjustEvent(adjustEvent));
        }
        _cachedAdjustEvents.clear();
    }

    public boolean isVideoRewarded() {
        return m_ralvalorMaxAdManager.hasReward();
    }

    /**
     * The placement argument does not affect the answer; readiness comes from the ad manager's
     * single rewarded ad.
     */
    public boolean hasVideo(String placement) {
        boolean ready = m_ralvalorMaxAdManager.isRewardedAdReady();
        Log.d(TAG, "hasVideo is called " + ready);
        return ready;
    }


    /**
     * Neither argument reaches the ad manager.
     */
    public void showRewardVideo(String placement, String rewardName) {
        m_ralvalorMaxAdManager.showRewardedAd();
    }

    /**
     * Only the revenue and display callbacks do any work; clicks and hides are ignored.
     */
    MaxAdEventListener m_adListener = new MaxAdEventListener() {
        @Override
        public void onAdClicked(MaxAdContext context, MaxAd ad) {
        }

        @Override
        public void onAdRevenuePaid(MaxAdContext context, MaxAd ad) {
            // Reports the same impression twice: to Firebase as an impression with network,
            // format, unit and revenue, and to Adjust as ad revenue, both labelled in USD.
            if (ad == null)
                return;

            double revenue = ad.getRevenue();
            String adNetworkName = ad.getNetworkName();
            String adFormat = ad.getFormat().getLabel();
            String adUnitId = ad.getAdUnitId();
            String eventCurrency = "USD";
            UnityFirebase.getInstance().logImpression("appLovin", adNetworkName, adFormat, eventCurrency, adUnitId, revenue);
            // The source string tags this revenue as coming through the AppLovin MAX SDK.
            AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adRevenue.setRevenue(ad.getRevenue(), "USD");
            adRevenue.setAdRevenueNetwork(ad.getNetworkName());
            adRevenue.setAdRevenueUnit(ad.getAdUnitId());
            adRevenue.setAdRevenuePlacement(ad.getPlacement());
            Adjust.trackAdRevenue(adRevenue);
        }

        @Override
        public void onAdDisplayed(MaxAdContext context, MaxAd ad) {
            if (ad == null)
                return;

            // An ad that earned 0.0025 is passed on as 2.5, together with its ad type.
            RalvalorAdDef.AdType adType = context.getAdType();
            // MAX reports the revenue of this one impression; the trackers take eCPM (per thousand).
            m_adwordsTrack.of_track_ad_show(adType, (float) (ad.getRevenue() * 1000));
        }

        @Override
        public void onAdHidden(MaxAdContext context, MaxAd ad) {
        }
    };

    /**
     * The running total kept by EcpmTrack, in revenue units (eCPM divided by 1000), read back from
     * its preferences.
     */
    public float getAdValue(){
        return m_ecpmTrack.getTotalValue();
    }

    public String getLastRewardVideoName() {
        return "";
    }

    public void showInterstitial(String placement) {
        m_ralvalorMaxAdManager.showInterstitial();
    }

    public boolean isInterstitialShow() {
        return m_ralvalorMaxAdManager.isInterstitialShow();
    }

    public boolean hasInterstitial(String placement) {
        return m_ralvalorMaxAdManager.isInterstitialReady();
    }

    public boolean hasBanner() {
        return m_ralvalorMaxAdManager.hasBanner();
    }

    public boolean hasNativeAd() {
        return false;
    }

    public void showNativeAd(int x, int y, int w, int h) {
    }

    public void showExitDialog() {
    }

    public void hideNativeAd() {
    }

    public void showBanner(int position) {
        m_ralvalorMaxAdManager.showBanner();
    }

    public void showAdDebugView(){
        m_ralvalorMaxAdManager.showAdDebugView();
    }

    public void hideBanner() {
        m_ralvalorMaxAdManager.hideBanner();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isADRemoved sees the new value right away.
     */
    public void removeAD(boolean remove) {
        m_save.edit().putBoolean("RemoveAD", remove).apply();
    }

    public boolean isADRemoved() {
        return m_save.getBoolean("RemoveAD", false);
    }

    /**
     * Only ever set to true; no method here clears it.
     */
    public void giveGoldenAim() {
        m_save.edit().putBoolean("goldenAim", true).apply();
    }

    public boolean hasGoldenAim() {
        return m_save.getBoolean("goldenAim", false);
    }

    public void requestExitGame() {
    }

    public void showRate() {
        // The intent is built and launched on the UI thread. Any failure, such as no app handling
        // the market URI, is caught and printed.
        m_unityActivity.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse("market://details?id=" + m_unityActivity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                safedk_Activity_startActivity(m_unityActivity,intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public boolean isPlayingVideo(){
        return m_ralvalorMaxAdManager.isRewardedAdPlaying();
    }

    /**
     * Returns null when no activity is held, that is before onCreate or after onDestroy.
     */
    public String getPersistentDataPath(){
        if(m_unityActivity != null){
            return m_unityActivity.getFilesDir().getAbsolutePath();
        }
        else
            return null;
    }

    public boolean isGooglePlayServicesAvailable(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(m_unityActivity);
        // SIGN_IN_REQUIRED still counts as available, because the services are installed and only
        // an account sign-in is missing.
        return result == ConnectionResult.SUCCESS || result == ConnectionResult.SIGN_IN_REQUIRED;
    }

    /**
     * Opens a chooser with a plain-text recommendation that ends in this package's store page
     * address; a failure to launch is caught and printed.
     */
    public void share() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Bubble Shooter Ball");
            String link = "https://play.google.com/store/apps/details?id=" + m_unityActivity.getPackageName();
            intent.putExtra(Intent.EXTRA_TEXT, "\n" + "Bubble Shooter Ball" + "\n" +
                    "Let me recommend you this game" + "\n\n" + link + "\n\n");
            safedk_Activity_startActivity(m_unityActivity,Intent.createChooser(intent, "choose one"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ga_setPlayerLevel(int level) {
    }

    public void ga_startLevel(String levelName) {
        // Of the level hooks, only a level start reaches the ad manager, and the level name is not
        // passed on.
        m_ralvalorMaxAdManager.onPlayerStartLevel();
    }

    public void ga_failLevel(String levelName) {
    }

    public void ga_finishLevel(String levelName) {
    }

    public void setLevel(int playerLevel) {
        Log.d(TAG, "setLevel " + playerLevel);
        m_ralvalorMaxAdManager.setPlayerLevel(playerLevel);
    }

    /**
     * Before ad initialization the name is cached, with duplicates collapsing, and
     * sendCachedAdjustEvents sends it later; after initialization it is tracked at once.
     */
    public void sendAdjustEvent(String adjustEventName) {
        try {
            if (!this._adIsInitialized) {
                _cachedAdjustEvents.add(adjustEventName);
                return;
            }

            Adjust.trackEvent(new AdjustEvent(adjustEventName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlayerHasBeginnerPack(String packId) {
        // Each pack has its own key, so packId "starter" is stored as beginner_pack_starter.
        return m_save.getBoolean("beginner_pack_" + packId, false);
    }

    public void giveBeginnerPack(String packId) {
        m_save.edit().putBoolean("beginner_pack_" + packId, true).apply();
    }

    public int getMainPageUI() {
        // Returns 0 until setMainPageUI has stored a value.
        return m_save.getInt("mainPageUI", 0);
    }

    public void setMainPageUI(int ui) {
        m_save.edit().putInt("mainPageUI", ui).apply();
    }

    public void sendFeedback(String topic) {
        Log.d(TAG, "sendFeedback " + topic);

        String[] TO = {"support@studio.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, topic);
        // The SENDTO intent with mailto: matches only email apps. When none resolves, a generic
        // send with the RFC 822 message type is offered through a chooser instead.
        if (emailIntent.resolveActivity(m_unityActivity.getPackageManager()) != null) {
            safedk_Activity_startActivity(m_unityActivity,emailIntent);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("message/rfc822");
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
            send.putExtra(Intent.EXTRA_SUBJECT, topic);
            safedk_Activity_startActivity(m_unityActivity,Intent.createChooser(send, "Select email application."));
        }
    }

    public boolean isCharging() {
        try {
            // Registering a null receiver for the sticky battery broadcast just returns its last
            // intent, without leaving a receiver registered.
            Intent batteryIntent = m_unityActivity.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                // A missing status reads as 0, which matches neither case, so the result is false;
                // a full battery counts as charging.
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while isCharging: " + e);
        }
        return false;
    }

    /**
     * Both JSON strings are parsed here. Malformed JSON throws inside the try and is printed, so
     * no verification starts. The outcome arrives later through isIapVerifying and
     * getIapVerifyState.
     */
    public void VerifyIapPurchase(String purchaseInfo, String signature, String skuDetailsJson)
    {
        try{
            if(m_iapVerify == null){
                return;
            }
            SkuDetails skuDetails = new SkuDetails(skuDetailsJson);
            Purchase item = new Purchase(purchaseInfo, signature);
            Log.d(TAG, "IAP: VerifyIapPurchase, packageName: " + item.getPackageName());
            m_iapVerify.verifyPurchase(item, skuDetails);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isIapVerifying(){
        return m_iapVerify.isVerifying();
    }

    public int getIapVerifyState()
    {
        return m_iapVerify.getVerifyState();
    }

    public void onResume(){
        m_isResumed = true;
    }

    public void onPause() {
        m_isResumed = false;
    }

    /**
     * Returns whatever BaseAgent holds for the key.
     */
    public String getOnlineParam(String key) {
        return BaseAgent.getOnlineParameters(key);
    }

    public String getDeviceCountryCode() {
        return BaseAgent.getGeo();
    }

    public float getBannerHeight() {
        // A fixed 50 dp converted to pixels for this screen; at a density of 2.0 this gives 100.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, m_unityActivity.getResources().getDisplayMetrics());
    }

    public void easTrack(String eventName, String paramKey) {
        try {
            Log.d(TAG, "easTrack: " + paramKey);
            YFDataAgent.trackEvents(eventName, paramKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single property in a map because trackUserSet takes a map; EcpmTrack uses the
     * float overload below.
     */
    public void eas_setUserProp(String prop, int value) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(prop, value);
            YFDataAgent.trackUserSet(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void eas_setUserProp(String prop, float value) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(prop, value);
            YFDataAgent.trackUserSet(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFirebaseCallback(UnityFirebase.OnFirebaseListener listener) {
        Log.d(TAG, "setFirebaseCallback");
        UnityFirebase.getInstance().setCallback(listener);
    }

    public void setPlatformState(IPlatformState state){
        m_ralvalorMaxAdManager.setPlatformState(state);
    }

    /**
     * Every activity launch in this class goes through here. It logs a fixed marker, skips a null
     * intent and otherwise starts the intent from the given activity.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
