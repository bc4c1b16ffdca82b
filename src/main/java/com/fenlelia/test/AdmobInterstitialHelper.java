/*
 * Wraps one interstitial ad from the Google Mobile Ads library for an Android activity, loading it
 * on construction and again after each close. The constructor stores the activity and ad unit id,
 * then calls loadGoogleAdmobInterstitial, which builds a fresh InterstitialAd, attaches the
 * listener and requests an ad. ShowInterstitial records a location string that the listener puts
 * into event names sent through the callback interface and to Unity. setAdmobInterstitialInterface
 * must be called before an ad opens, closes or leaves the application, because the listener calls
 * the callback without a null check.
 */
package com.fenlelia.test;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

public class AdmobInterstitialHelper {
    public Activity activityInstance = null;

    /**
     * Replaced by a new instance on every load, so the listener and loaded state always belong to
     * the latest request.
     */
    private com.google.android.gms.ads.InterstitialAd ad_mob_interstitialAd;
    private String AdMobBrojInterstitial = "";
    /**
     * Holds the last value passed to ShowInterstitial and is embedded in event names, e.g. "menu"
     * gives "Int_menu_imp" and "Int_menu_cl".
     */
    private String lokacijaReklameZaLog = "";
    private boolean logEnabled = true;
    private final String LOG_TAG_INTERSTITIAL = "Reklame";

    public interface AdmobInterstitialInterface {
       public void LogEventEverywhere(String eventName);
       public void setInterstitialShown(boolean status);
    }
    private AdmobInterstitialInterface admobInterstitialInterface;
    public void setAdmobInterstitialInterface(AdmobInterstitialInterface callback) {
        this.admobInterstitialInterface = callback;
    }

    public AdmobInterstitialHelper(String adMobBrojInterstitial, Activity activity){
        activityInstance = activity;
        AdMobBrojInterstitial = adMobBrojInterstitial;
        loadGoogleAdmobInterstitial();
    }

    /**
     * True only once an instance exists and its ad has finished loading.
     */
    public boolean IsInterstitialLoaded(){
        if(ad_mob_interstitialAd!=null && ad_mob_interstitialAd.isLoaded())
            return true;
        else
            return  false;
    }

    public void ShowInterstitial(String lokacijaReklame){
        // Stored before show() so that onAdOpened and onAdLeftApplication report this location.
        lokacijaReklameZaLog = lokacijaReklame;
        ad_mob_interstitialAd.show();
    }

    public void loadGoogleAdmobInterstitial() {
        ad_mob_interstitialAd = new InterstitialAd(activityInstance);
        ad_mob_interstitialAd.setAdUnitId(AdMobBrojInterstitial);
        // The listener is attached before loadAd so that load callbacks reach it.
        setListenersForAdMobInterstitial();
        ad_mob_interstitialAd.loadAd(NapraviAdmobAdRequest());
    }

    private void setListenersForAdMobInterstitial(){
        ad_mob_interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                LogToConsole("----> Ad mob loaded");
            }

            @Override
            public void onAdOpened() {
                // Each impression logs a location-specific event and an aggregate event.
                admobInterstitialInterface.LogEventEverywhere("Int_"+lokacijaReklameZaLog+"_imp");
                admobInterstitialInterface.LogEventEverywhere("Int_all_imp");
                // Sends the location to the Unity object "Communication", method
                // "InterstitialClicked", on every open.
                UnityPlayer.UnitySendMessage("Communication", "InterstitialClicked", lokacijaReklameZaLog);

                admobInterstitialInterface.setInterstitialShown(true);

                LogToConsole("----> Ad mob opened");
            }

            @Override
            public void onAdClosed() {
                // Clears the shown flag 500 ms after the close, using a Handler bound to the
                // current thread's looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        admobInterstitialInterface.setInterstitialShown(false);
                    }
                }, 500);

                LogToConsole("----> Ad mob closed");
                // Starts a new load right away so that the next show has an ad ready.
                loadGoogleAdmobInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Nothing retries here; the next load happens only after a later close or an
                // explicit call.
                LogToConsole("----> Ad mob failed to load");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

                LogToConsole("----> Ad mob onAdLeftApplication");

                admobInterstitialInterface.LogEventEverywhere("Int_"+lokacijaReklameZaLog+"_cl");
                admobInterstitialInterface.LogEventEverywhere("Int_all_cl");
            }

        });
    }

    public AdRequest NapraviAdmobAdRequest(){
        LogToConsole("Pravi admob request");
        // Builds the request with one device registered as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("6DB9A8D01BE344B93A037BCF97C852F2").build();
        return adRequest;
    }
    private void LogToConsole(String poruka){
        // Gated by logEnabled, which starts true and is never changed in this class.
        if(logEnabled) {
            Log.w(LOG_TAG_INTERSTITIAL, poruka);
        }
    }
}
