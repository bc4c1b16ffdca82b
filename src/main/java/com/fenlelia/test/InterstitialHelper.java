/*
 * Runs interstitial and rewarded-video ads for a Unity activity and reports their state to the
 * Unity object "Communication". The constructor adds a full-screen loading overlay and stores a
 * backdated last-ad time in the default SharedPreferences. loadInterstitialsOnStart then sets up
 * AdMob, an AdmobInterstitialHelper, the rewarded video and Chartboost, and finally sets the flag
 * that the lifecycle methods check. CallInterstitials passes through CanShowAds, then prefers a
 * cached Chartboost interstitial, falls back to AdMob, and otherwise starts an AdMob load and asks
 * Unity for native ads. Both networks report through setInterstitialShown, which sets the
 * interstitialShown lock and, when clearing it, stamps the time used for throttling.
 */
package com.fenlelia.test;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.player.UnityPlayer;

public class InterstitialHelper {


    private final String LOG_TAG_INTERSTITIAL = "Reklame";
    private final String LOG_TAG_VIDEO = "VideoAds";
    static final String AdMobRewardedVideoID = "YOUR_ADMOB_REWARDED_VIDEO_ID";
    static final String ChartboostappId = "YOUR_CHARTBOOST_APP_ID";
    static final String ChartboostappSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
    /**
     * Chartboost location used for hasInterstitial and showInterstitial in CallInterstitials and
     * for re-caching in onStart.
     */
    public static final String INTERSTITIAL_ON = "ChartboostInterstitial";
    /**
     * Set false when a Chartboost rewarded video is displayed and true when it completes.
     */
    private boolean odgledaoChartboost = false;
    /**
     * When true, CallInterstitials skips Chartboost and goes straight to AdMob, even if Chartboost
     * has an interstitial cached.
     */
    Boolean skipChartboost = false;
    private String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    private String AdMobBrojInterstitialGameOver = "YOUR_ADMOB_INTERSTITIAL_ID";
    private RewardedVideoAd mAd;
    boolean logEnabled = false;
    View viewZaInterstitial;

    /**
     * SharedPreferences key holding the time of the last ad, in milliseconds from
     * System.currentTimeMillis.
     */
    private final String KEY_TIME_WHEN_ACTIVITY_SHOWED_LAST_AD = "KEY_TIME_WHEN_ACTIVITY_SHOWED_LAST_AD";
    SharedPreferences sp;
    /**
     * In milliseconds; used to backdate the stored time and as the default in CanShowAds, whose
     * throttle compares against 30000 ms instead.
     */
    private final long MIN_TIME_BETWEEN_ADS = 80000;

    AdmobInterstitialHelper admobInterstitialHelper4;
    /**
     * When true, CheckVideoAds reports no video and PlayVideoAds shows nothing.
     */
    Boolean skipAdMobVideo = false;

    /**
     * Stays true from an ad display callback until the delayed clear; while it is true, CanShowAds
     * refuses every request.
     */
    public boolean interstitialShown = false;
    public UnityPlayerActivity activityInstance= null;
    /**
     * Overwritten with the current time on every CanShowAds call.
     */
    long pocetnoVreme;
    /**
     * Placement label put into analytics event names; it is updated only when CanShowAds lets a
     * request through.
     */
    String lokacijaReklameZaLog = "";
    /**
     * False until loadInterstitialsOnStart has run; the lifecycle methods check it because mAd is
     * null and Chartboost is not started before then.
     */
    boolean inicijalizovaneReklame = false;
    /**
     * The overlay view is inflated and added over the activity content in GONE state; only Loader
     * and HideLoader change its visibility afterwards.
     */
    public InterstitialHelper(UnityPlayerActivity activity,boolean logEnabled_)
    {
        logEnabled = logEnabled_;

        viewZaInterstitial = View.inflate(activity,R.layout.view_loading_admob ,null);


        // Returning true marks each touch as handled, so while the overlay is visible the game
        // underneath gets no input.
        viewZaInterstitial.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                    //disable touch on loading screen
                            return true;
                        }
                    });


        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        activity.addContentView(viewZaInterstitial, lp);
        viewZaInterstitial.setVisibility(View.GONE);




        LogToConsole("----> Interstitial helper initialized");
        activityInstance = activity;
        interstitialShown = false;
        // Backdate the last ad time so the first interstitial is not throttled
        long timeUlazutre = System.currentTimeMillis();
        sp = PreferenceManager.getDefaultSharedPreferences(activityInstance);
        // Worked example: with now = 1,000,000 ms the stored value is 1,000,000 − 80,000 − 100 =
        // 919,900, so the first CanShowAds sees a difference of at least 80,100 ms, above its
        // 30,000 ms limit.
        sp.edit().putLong(KEY_TIME_WHEN_ACTIVITY_SHOWED_LAST_AD, timeUlazutre - MIN_TIME_BETWEEN_ADS -100).apply();
    }

    /**
     * Must run before CallInterstitials, CheckVideoAds and PlayVideoAds, which use
     * admobInterstitialHelper4 and mAd without null checks; the flag is set last so lifecycle
     * forwarding starts only once everything exists.
     */
    public void loadInterstitialsOnStart()
    {

        MobileAds.initialize(activityInstance, ADMOB_APP_ID);
        InitializeAdmobInterstitials();

        InitializeAdMobVideoAd();

        loadChartBoostInterstitial();
        inicijalizovaneReklame = true;

    }
    private void loadChartBoostInterstitial()
    {
        // Chartboost is started first, then the delegate is set, then the activity's onCreate is
        // forwarded.
        Chartboost.startWithAppId(activityInstance, ChartboostappId, ChartboostappSignature);
        setListenersForChartBoost();
        Chartboost.onCreate(activityInstance);
    }

    private void setListenersForChartBoost()
    {
        Chartboost.setDelegate(new ChartboostDelegate() {
            /*
             * Chartboost delegate methods
             *
             * Implement the delegate methods below to finely control Chartboost's behavior in your app
             */

            /*
             * shouldRequestMoreApps
             *
             * Implement to control when the More Apps page (provided by Chartboost) is loaded into the view.
             *
             * Return: YES - the More Apps page request will be allowed
             *          NO - the More Apps page request will not be allowed
             */
            @Override
            public boolean shouldRequestMoreApps(String location) {
                return true;
            }

            /*
             * shouldDisplayMoreApps
             *
             * Implement to control when the More Apps page (provided by Chartboost) is shown after being successfully loaded.
             *
             * Return: YES - the More Apps page will be allowed
             *          NO - the More Apps page will not be allowed
             */
            @Override
            public boolean shouldDisplayMoreApps(String location) {
                return true;
            }

            /*
             * shouldRequestInterstitial
             *
             * Implement to control when an interstitial is loaded into the view.
             *
             * Return: YES - the interstitial request will be allowed
             *          NO - the interstitial request will not be allowed
             */
            @Override
            public boolean shouldRequestInterstitial(String location) {
                return true;
            }

            /*
             * didFailToLoadInterstitial
             *
             * Called when an interstitial has failed to load.
             *
             * @param location The location for the Chartboost impression type
             * @param error  The reason for the error
             */
            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {

                LogToConsole("chartboost --> didFailToLoadInterstitial with location " + location  + " and error " + error.toString());
            }

            /*
             * shouldDisplayInterstitial
             *
             * Implement to control when an interstitial is shown in the view.
             *
             * @param location The location for the Chartboost impression type
             *
             * Return: YES - the interstitial request will be allowed
             *          NO - the interstitial request will not be allowed
             */
            @Override
            public boolean shouldDisplayInterstitial(String location) {
                return true;
            }

            /*
             * didCacheInterstitial
             *
             * @param location The location for the Chartboost impression type
             */
            @Override
            public void didCacheInterstitial(String location) {
                LogToConsole("chartboost --> didCacheInterstitial with location " + location);
            }

            /*
             * didDismissInterstitial
             *
             * Called when the interstitial is dismissed; re-caches the same location.
             */
            @Override
            public void didDismissInterstitial(String location) {
                LogToConsole("chartboost --> didDismissInterstitial with location " + location);


                // The 500 ms delay keeps interstitialShown true briefly after dismissal, so
                // CallInterstitials is refused in that window; the clear then stamps the last-ad
                // time.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setInterstitialShown(false);
                   }
                }, 500);



                Chartboost.cacheInterstitial(location);
            }

            /*
             * didCloseInterstitial
             *
             * @param location The location for the Chartboost impression type
             */
            @Override
            public void didCloseInterstitial(String location) {
                // Dismiss and close each schedule their own clear, so if both are delivered,
                // setInterstitialShown(false) runs twice, re-stamping the time and messaging Unity
                // each time.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setInterstitialShown(false);
                    }
                }, 500);




                LogToConsole("chartboost --> didCloseInterstitial with location " + location);
            }

            /*
             * didClickInterstitial
             *
             * Called when the interstitial has been clicked.
             *
             * @param location The location for the Chartboost impression type
             */
            @Override
            public void didClickInterstitial(String location)
            {
                // Skips analytics once onDestroy has set activityInstance to null.
                if (activityInstance != null)
                {
                    // With the label "GameOver", this logs "Int_GameOver_cl" and then the
                    // aggregate "Int_all_cl".
                    activityInstance.logsHelper.LogEventEverywhere("Int_" + lokacijaReklameZaLog + "_cl");
                    activityInstance.logsHelper.LogEventEverywhere("Int_all" + "_cl");
                }


                LogToConsole("chartboost --> didClickInterstitial with location " + location);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                // Locks out further interstitials until one of the delayed clears runs;
                // setInterstitialShown also messages Unity.
                setInterstitialShown(true);


                if (activityInstance != null)
                {
                    activityInstance.logsHelper.LogEventEverywhere("Int_" + lokacijaReklameZaLog + "_imp");
                    activityInstance.logsHelper.LogEventEverywhere("Int_all" + "_imp");
                }



                LogToConsole("chartboost --> didDisplayInterstitial with location " + location);
            }

            @Override
            public void didFailToRecordClick(String location, CBError.CBClickError error) {
            }

            @Override
            public boolean shouldDisplayRewardedVideo(String location) {


                return true;
            }

            @Override
            public void didCacheRewardedVideo(String location) {
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                // A dismissed rewarded video leads to caching an interstitial at "Home Screen",
                // not at INTERSTITIAL_ON.
                Chartboost.cacheInterstitial("Home Screen");


            }

            @Override
            public void didCloseRewardedVideo(String location) {
            }

            @Override
            public void didClickRewardedVideo(String location) {
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                odgledaoChartboost = true;
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                odgledaoChartboost = false;
            }

        });
    }


    private void InitializeAdmobInterstitials()
    {

        // Wraps the AdMob interstitial for this unit ID; its callbacks are routed back through the
        // interface set below.
        admobInterstitialHelper4 = new AdmobInterstitialHelper(AdMobBrojInterstitialGameOver,activityInstance);

        admobInterstitialHelper4.setAdmobInterstitialInterface(new AdmobInterstitialHelper.AdmobInterstitialInterface() {
            @Override
            public void setInterstitialShown(boolean value) {
                // AdMob interstitials share the same interstitialShown lock and last-ad timestamp
                // as Chartboost.
                InterstitialHelper.this.setInterstitialShown(value);
            }

            @Override
            public void LogEventEverywhere(String tekst) {

                // Passes AdMob event names to the activity's logsHelper; unlike the Chartboost
                // callbacks, there is no null check on activityInstance here.
                activityInstance.logsHelper.LogEventEverywhere(tekst);
            }
        });

    }

    public AdRequest NapraviAdmobAdRequest()
    {
        LogToConsole("Pravi admob request");
        // The same request shape, with one registered test device, is built for every
        // rewarded-video load.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("6DB9A8D01BE344B93A037BCF97C852F2").build();
        return adRequest;
    }



    private void InitializeAdMobVideoAd() {

        // The listener is set before the first load so that load's callbacks are received.
        mAd = MobileAds.getRewardedVideoAdInstance(activityInstance);
        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                LogToConsoleVideo("AdmobRewaredVideo onRewardedVideoAdLoaded");

            }

            @Override
            public void onRewardedVideoAdOpened() {

                LogToConsoleVideo("AdmobRewaredVideo onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                // Unity gets VideoAdShown when playback starts, VideoAdDismissed on close, and
                // VideoAdWatched with "AdMobVideo" only when the reward is granted.
                UnityPlayer.UnitySendMessage("Communication", "VideoAdShown", "sss");

                LogToConsoleVideo("AdmobRewaredVideo onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                UnityPlayer.UnitySendMessage("Communication", "VideoAdDismissed", "sss");
                // Reloads right after close so a later CheckVideoAds can find a loaded video.
                LoadRewardedAdMObVideoAd();
                LogToConsoleVideo("AdmobRewaredVideo onRewardedVideoAdClosed");
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                UnityPlayer.UnitySendMessage("Communication", "VideoAdWatched", "AdMobVideo");
                LogToConsoleVideo("AdmobRewaredVideo onRewarded");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                LogToConsoleVideo("AdmobRewaredVideo onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                LogToConsoleVideo("AdmobRewaredVideo onRewardedVideoAdFailedToLoad");
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        // First load, issued once the listener is in place.
        LoadRewardedAdMObVideoAd();
    }

    private void LoadRewardedAdMObVideoAd() {
        // Each call sends a fresh request built by NapraviAdmobAdRequest.
        mAd.loadAd(AdMobRewardedVideoID, NapraviAdmobAdRequest());
        LogToConsoleVideo("AdmobRewaredVideo LoadRewardedAdMObVideoAd called");
    }

    /**
     * First rejects when an ad is already shown or either activity is null, logging which case
     * applied, then throttles. Example: last stamp 100,000 and now 125,000 gives a difference of
     * 25,000, below 30,000, so false; at 130,000 the difference is 30,000 and the result is true.
     */
    private boolean CanShowAds(Activity activity)
    {
        pocetnoVreme = System.currentTimeMillis();
        if (interstitialShown || activityInstance==null || activity==null)
        {
            LogToConsole("----> Interstitial helper can't show interstitial");
            if (interstitialShown) {
                LogToConsole("----> Interstitial is allready shown");
            }
            else if (activityInstance==null)
            {
                LogToConsole("----> Activity instance for interstitial helper is null");
            }
            else if (activity==null)
            {

                LogToConsole("----> Activity for presenting interstitial helper is null");
            }
            return false;
        }
        long currentTime = System.currentTimeMillis();
        // If the key is missing, the default makes the difference 80,100 ms, so the request
        // passes.
        long difference = (currentTime - sp.getLong(KEY_TIME_WHEN_ACTIVITY_SHOWED_LAST_AD,currentTime - MIN_TIME_BETWEEN_ADS - 100));
        LogToConsole("----> Difference is ---> between time last shown ad was shown and current time is: " + difference);
        if (difference < 30000)
        {
            LogToConsole("ako je manje od 30 sec ne prikazuj reklame");
            return false;
        }
        else
        {
            return true;
        }

    }

    public void CallInterstitials(Activity activity,String lokacijaReklameZaLog_)
    {
        if (!CanShowAds(activity))
        {
            return;
        }

        lokacijaReklameZaLog = lokacijaReklameZaLog_;
        // Showing the ad does not set interstitialShown; that happens in didDisplayInterstitial.
        if (Chartboost.hasInterstitial(INTERSTITIAL_ON) && (skipChartboost == false))
        {


            Chartboost.showInterstitial(INTERSTITIAL_ON);
            LogToConsole("Prikazuje Chartboost reklame");
        }
        else
        {
            LogToConsole("Nema Chartboost reklame ");


            // If AdMob has nothing loaded, a load is started for a later call and Unity is told to
            // show native ads for this placement label.
            if (admobInterstitialHelper4.IsInterstitialLoaded())
            {
                LogToConsole("Prikazuje Admob reklame 4");
                admobInterstitialHelper4.ShowInterstitial(lokacijaReklameZaLog);
            }
            else
            {
                LogToConsole("nema Admob reklame 4");
                admobInterstitialHelper4.loadGoogleAdmobInterstitial();

                UnityPlayer.UnitySendMessage("Communication", "ShowNativeAdsAfterInterstitial", lokacijaReklameZaLog);

            }


        }

    }

    /**
     * Answers Unity with "hasVideo" or "noVideo" according to CheckVideoAds.
     */
    public void CheckVideoAvailability(String lokacijaReklameZaLog)
    {

            if (CheckVideoAds(lokacijaReklameZaLog))
            {
                LogToConsoleVideo("ProverioVideoReklame - IMA " );
                UnityPlayer.UnitySendMessage("Communication", "VideoAdsChecked", "hasVideo");
            }
            else
            {
                LogToConsoleVideo("ProverioVideoReklame - NEMA " );
                UnityPlayer.UnitySendMessage("Communication", "VideoAdsChecked", "noVideo");

            }
    }

    /**
     * True only when the AdMob rewarded video is loaded and skipAdMobVideo is false; Chartboost
     * rewarded video is not consulted.
     */
    public boolean CheckVideoAds(String lokacijaReklameZaLog) {


        if (mAd.isLoaded() && (skipAdMobVideo == false))
        {

            LogToConsoleVideo("admobvideo is loaded");

            return true;
        }
        else
        {
            LogToConsoleVideo("NEMA VIDEO REKLAME" );
            return false;
        }

    }
    /**
     * Uses the same condition as CheckVideoAds; when it fails, nothing plays and Unity receives no
     * message.
     */
    public void PlayVideoAds(String lokacijaReklameZaLog)
    {


        if (mAd.isLoaded() && (skipAdMobVideo == false))
        {

            LogToConsoleVideo(" Pusta video Reklame AD MOB");

            mAd.show();
        }

    }

    public void onResume() {
        // Lifecycle calls are forwarded to Chartboost, IronSource and the rewarded video only after
        // loadInterstitialsOnStart has run.
        if(inicijalizovaneReklame)
        {
            Chartboost.onResume(activityInstance);
            IronSource.onResume( activityInstance );
            // The rewarded-video instance is resumed with the same activity it was created for.
            mAd.resume(activityInstance);
        }


    }


    public void onPause() {
if(inicijalizovaneReklame)
{
    // Pauses the same three services that onResume resumes.
    Chartboost.onPause(activityInstance);

    // Call the IronSource onPause method
    IronSource.onPause( activityInstance );
    mAd.pause(activityInstance);
}
    }


    public void onStop() {
        if(inicijalizovaneReklame)
        {
            // Only Chartboost receives onStop.
            Chartboost.onStop(activityInstance);
        }

    }

    public void onStart() {
        if(inicijalizovaneReklame)
        {
            Chartboost.onStart(activityInstance);
            // Re-caches an interstitial at INTERSTITIAL_ON so CallInterstitials can find one after
            // the activity restarts.
            Chartboost.cacheInterstitial(INTERSTITIAL_ON);
        }

    }


    public void onDestroy() {
        if(inicijalizovaneReklame)
        {
            Chartboost.onDestroy(activityInstance);
            mAd.destroy(activityInstance);
        }

        // Cleared whether or not ads were set up; afterwards CanShowAds returns false and the
        // Chartboost display and click callbacks skip analytics.
        activityInstance = null;
    }

    public void Loader(String nesto)
    {
        // bringToFront puts the overlay above any views added after it.
        viewZaInterstitial.bringToFront();
        viewZaInterstitial.setVisibility(View.VISIBLE);
    }

    public void HideLoader()
    {
        // GONE takes the overlay out of layout, so touches reach the game again.
        viewZaInterstitial.setVisibility(View.GONE);
    }

    public void setInterstitialShown(boolean value)
    {

        interstitialShown = value;

        // Only clearing the flag stamps the time, so the throttle in CanShowAds measures from when
        // the last ad ended.
        if(interstitialShown==false)
        {
            long kadJeBilaReklama = System.currentTimeMillis();
            sp.edit().putLong(KEY_TIME_WHEN_ACTIVITY_SHOWED_LAST_AD, kadJeBilaReklama).apply();

        }



        // Sent for both true and false with the same payload.
        UnityPlayer.UnitySendMessage("Communication", "InterstitialShown", "aaa");
    }

    private void LogToConsole(String text)
    {
        // Warnings are written only when logging was enabled in the constructor; LogToConsoleVideo
        // follows the same rule with its own tag.
        if (logEnabled) {
            Log.w(LOG_TAG_INTERSTITIAL, text);
        }

    }
    private void LogToConsoleVideo(String text)
    {
        if (logEnabled) {
            Log.w(LOG_TAG_VIDEO, text);
        }
    }
}
