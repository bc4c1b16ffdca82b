/*
 * Hosts the Unity player and bridges calls from game scripts to native helpers for ads, purchases,
 * notifications, analytics, remote config and miscellaneous utilities. onCreate builds every
 * helper, and the lifecycle overrides then forward onStart, onResume, onPause, onStop and
 * onDestroy to them, so the helpers must exist before those callbacks run. Most public methods are
 * entry points called from the Unity side; they post work to the UI thread with runOnUiThread.
 * Results go back to a Unity object named Communication through UnityPlayer.UnitySendMessage. A
 * purchase result reaching onActivityResult is stored in three fields and validated through
 * AppsFlyer, and the registered listener then either replays it into the purchase helper or breaks
 * the purchase.
 */
package com.fenlelia.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.DralatecTraceback;
import com.fenlelia.test.util.SecurePublicKeyHelper;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Extends the Firebase messaging variant of the Unity activity, so push handling from that base
 * class stays in place while this class adds the helper wiring.
 */
public class UnityPlayerActivity extends MessagingUnityPlayerActivity {
    /*Internal*/
    
    public LogsHelper logsHelper;
    FirebaseRemoteHelper firebaseRemoteHelper;
    MiscellaneousHelper miscellaneousHelper;
    Context context;
    
    private InterstitialHelper interstitialHelper;
    CustomInAppPurchaseHelper customInAppPurchaseHelper;
    NotificationsHelper notificationsHelper;
    
    /**
     * Read only once, when LogsHelper is built in MyOnCreate, so changing it afterwards does not
     * affect the existing helper.
     */
    private boolean logAnalitycsEnabled = true;
    
    /**
     * Set by GameStarted on the thread that calls it, before any work is posted; onResume reads it
     * to decide whether Unity is ready to receive the free pass message.
     */
    boolean unityStarted = false;
    
    /*Unity standard*/
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run before super.onCreate, because Android throws if a window feature is requested
        // after content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The helpers receive this directly, so they do not depend on the context field that is
        // assigned on the next line.
        MyOnCreate();
        // Read later by onResume and by the runnable in GameStarted to open the default shared
        // preferences.
        context = this;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the intent that getIntent returns, so later code sees the newest launch intent
        // rather than the one that first created the activity.
        this.setIntent(intent);
    }
    
    @Override
    protected void onDestroy()
    {
        // Each helper is null-checked because onDestroy can run even when setup did not finish; if
        // a helper throws, the catch block still tries super.onDestroy and swallows a second
        // failure.
        try {
            /*IABHelper*/
            if (customInAppPurchaseHelper != null) customInAppPurchaseHelper.InAppOnDestroy();
            /*InterstitialHelper*/
            if (interstitialHelper != null) interstitialHelper.onDestroy();
            super.onDestroy();
        } catch (Exception ignored) {
            try {
                super.onDestroy();
            } catch (Exception ignored2) {
            }
        }
    }
   
    
    @Override
    protected void onPause()
    {
        // The ad helper is paused before the base activity pauses, which is the reverse of the
        // order used in onResume.
        interstitialHelper.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        interstitialHelper.onResume();
        miscellaneousHelper.onResume();
        // The remote config helper is resumed on every return to the foreground, whether or not
        // the game has started.
        firebaseRemoteHelper.FirRemoteHelperResume();
        // Before GameStarted runs, the free pass flag is left alone here, because GameStarted
        // checks and consumes the same flag itself.
        if( unityStarted)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            
            boolean freePass = preferences.getBoolean("KEY_FREE_PASS", false);
            if (freePass)
            {
                UnityPlayer.UnitySendMessage("Communication", "AppLaunchedFromFreePass", "aaa");
                // Clearing the flag after sending means each time it is set, the message reaches
                // Unity only once, whether it is consumed here or in GameStarted; apply writes to
                // disk asynchronously.
                preferences.edit().putBoolean("KEY_FREE_PASS", false).apply();
            }
        }
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        interstitialHelper.onStart();
    }

    @Override
    protected void onStop() {
        interstitialHelper.onStop();
        super.onStop();
    }
    /**
     * This override and the ones after it, through onGenericMotionEvent, only call the base class
     * and change no behavior.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent)
    {
        return super.onGenericMotionEvent(motionEvent);
    }

    
    /*Unity Custom Operations*/
    private void MyOnCreate()
    {
        // The helpers are created in this fixed order, and interstitialHelper must exist before
        // InitializeinterstitialAds uses it two lines below.
        miscellaneousHelper = new MiscellaneousHelper(this, true);
        logsHelper = new LogsHelper(this, logAnalitycsEnabled);
        firebaseRemoteHelper = new FirebaseRemoteHelper(this, true);
        customInAppPurchaseHelper = new CustomInAppPurchaseHelper(this, true);
        notificationsHelper = new NotificationsHelper(this, true);
        interstitialHelper = new InterstitialHelper(this, true);
        // Started after all helpers exist, with the activity passed in.
        DralatecTraceback.start(this);
        InitializeinterstitialAds();
        // Registered last, so the listener callbacks can rely on customInAppPurchaseHelper already
        // being set.
        SetUpAppsflyerTracking();
    }
    
    private void SetUpAppsflyerTracking()
    {
        AppsFlyerLib.getInstance().registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                Log.d("appsflyer", "Purchase validated successfully");
                // The listener callback is re-posted to the UI thread before the purchase helper
                // is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replays the request code, result code and intent that onActivityResult
                        // stored just before validation started, so the purchase helper finishes
                        // the validated purchase.
                        customInAppPurchaseHelper.InAppOnActivityResult(requestCodeAppsFlyer, resultCodeAppsFlyer, dataAppsFlyer);
                    }
                });
            }
        
            @Override
            public void onValidateInAppFailure(String error) {
                Log.d("appsflyer", "onValidateInAppFailure called: " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed validation makes the purchase helper cancel the purchase that
                        // is in progress.
                        customInAppPurchaseHelper.BreakPurchase();
                    }
                });
            }
        });
    }
    
    /*Standard Unity Communication*/
    public void GameStarted(String message) {
        // Set before the runnable is posted, so an onResume arriving after this call takes over
        // the free pass check.
        unityStarted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                
                boolean freePass = preferences.getBoolean("KEY_FREE_PASS", false);
                if (freePass)
                {
                    // Sent before the purchase and remote config helpers are told that the game
                    // has started.
                    UnityPlayer.UnitySendMessage("Communication", "AppLaunchedFromFreePass", "aaa");
                    preferences.edit().putBoolean("KEY_FREE_PASS", false).apply();
                }
                customInAppPurchaseHelper.GameHasStarted();
                firebaseRemoteHelper.GameHasStarted();
                String language = "Engleski";
                // Sends a fixed language string; the receiving Unity object starts the game once
                // it gets this message.
                UnityPlayer.UnitySendMessage("Communication", "SetLanguageAndStartGame", language );
            }
        });
    }
    
    public void ToastMessage(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The helper shows the toast on the UI thread, because this entry point may be
                // called from another thread.
                miscellaneousHelper.ToastMessage(message);
            }
        });
    }
    
    public void MainSceneLoaded(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    /*Notifications*/
    public void ScheduleNotification(String title,  int id, int secondsFromNow, int iconIndex, int imageIndex , int soundIndex, float r , float g , float b)
    {
        // Unlike most entry points here, this one runs directly on the caller's thread, and the
        // colour components r, g and b are passed through unchanged.
        notificationsHelper.ScheduleNotification(title, id, secondsFromNow, iconIndex, imageIndex, soundIndex, r, g, b);
    }
    
    public void CancelSpecificNotification(int id)
    {
        // Also delegated on the caller's thread, by notification id.
        notificationsHelper.CancelSpecificNotification(id);
    }
    
    public void CancelNotifications(String title)
    {
        // Cancels by title, on the caller's thread.
        notificationsHelper.CancelNotifications(title);
    }
    
    /*Interstitials*/
    
    private void InitializeinterstitialAds() {
        // Starts loading ads as part of onCreate, so they can be ready before the first
        // ShowInterstitial call.
        interstitialHelper.loadInterstitialsOnStart();
    }
    
    public void ShowInterstitial(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the activity itself, because the helper needs it to display the ad.
                interstitialHelper.CallInterstitials(UnityPlayerActivity.this, message);
            }
        });
    }
    
    public void ShowInterstitialAfterNative(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    /*Video Ads*/
    public void CheckVideoAds(String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Availability is checked on the UI thread; the message string is forwarded as is.
                interstitialHelper.CheckVideoAvailability(message);
            }
        });

    }

    public void ShowVideoAds(String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Playback is requested on the UI thread with the same message string format.
                interstitialHelper.PlayVideoAds(message);
            }
        });

    }
    
    /*Miscellaneous*/
    public void MiscellaneousFunction(String message) {
        // Logged on the calling thread, before the helper call is queued on the UI thread.
        Log.i("MiscellaneousFunction", message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                miscellaneousHelper.OpenMiscellaneousFunction(message);
            }
        });
    }
    
    public void MiscellaneousFunction(String message, String messageParam) {
        Log.i("MiscellaneousFunction", message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This overload forwards an extra parameter string alongside the function name.
                miscellaneousHelper.OpenMiscellaneousFunction(message, messageParam);
            }
        });
    }
    
    public void CopyTextToClipboard(String message) {
        // Runs directly on the caller's thread, without being posted to the UI thread.
        miscellaneousHelper.CopyTextToClipboard(message);
    }

    public void StartPurchase(String message) {
        final String finalID = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The purchase flow is started on the UI thread; its result later arrives through
                // onActivityResult.
                customInAppPurchaseHelper.StartPurchase(finalID);
            }
        });
        
    }
    
    public void PurchaseSuccessful(String message) {
        final String messageID = message;
        // Sends the id to Unity immediately, on the caller's thread.
        UnityPlayer.UnitySendMessage("Communication", "InAppPurchased", messageID);
    }
    
    /**
     * These three fields hold the last successful purchase result between onActivityResult and the
     * validator callback in SetUpAppsflyerTracking.
     */
    int requestCodeAppsFlyer;
    int resultCodeAppsFlyer;
    Intent dataAppsFlyer;
    
    @Override
    protected void onActivityResult(final int requestCodeX, final int resultCodeX, final Intent dataX) {
        // Only request code 10000 is handled here; any other request code goes to the base class.
        if (requestCodeX == 10000) {
            try {
                if (resultCodeX == Activity.RESULT_OK) {
                    // If dataX is null, this line throws, and the catch below breaks the purchase.
                    String purchaseData = dataX.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = dataX.getStringExtra("INAPP_DATA_SIGNATURE");
                    SecurePublicKeyHelper securePublicKeyHelper = new SecurePublicKeyHelper();
                    // Stored before validation starts, because the validator listener replays
                    // exactly these values.
                    requestCodeAppsFlyer = requestCodeX;
                    resultCodeAppsFlyer = resultCodeX;
                    dataAppsFlyer = dataX;
                    // Price and currency come from the purchase helper's active product, not from
                    // the intent.
                    String currency = customInAppPurchaseHelper.GetActiveCurrency();
                    String price = customInAppPurchaseHelper.GetActivePrice();
                    Log.d("appsflyer", "Purchase validate started");
                    // Validation runs asynchronously; its outcome reaches onValidateInApp or
                    // onValidateInAppFailure, and null is passed for additional event parameters.
                    AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(
                                                                             getApplicationContext(),
                                                                             securePublicKeyHelper.returnSecurekey(),
                                                                             signature, purchaseData, price, currency, null);
                } else {
                    Log.d("appsflyer", "Purchase validate resultCode not ok");
                    // Any result other than RESULT_OK, such as a cancelled purchase, ends the
                    // purchase without validation.
                    customInAppPurchaseHelper.BreakPurchase();
                }
            } catch (Exception e) {
                Log.d("appsflyer", "Purchase validate error");
                // Any exception while reading the intent or starting validation also breaks the
                // purchase.
                customInAppPurchaseHelper.BreakPurchase();
            }
        } else {
            Log.d("appsflyer", "Purchase validate requestcode not purchase");
            super.onActivityResult(requestCodeX, resultCodeX, dataX);
        }
    }
    
    
    /*EVENTS*/
    
    public void LogRWAndShopEvent(String eventName, int rw_index, int amount, int curm_ammount, int currenthire, int levelId)
    {
        Log.i("EVENTI", "LogPurchaseEvent ");
        // These three event methods call LogsHelper directly on the caller's thread, while the
        // later ones post to the UI thread.
        logsHelper.LogRWAndShopEvent(eventName, rw_index, amount, curm_ammount, currenthire, levelId);
    }
    public void LogEnterEvent(String eventName , int levelId,int energyLeft, int rankLeft, int isGift)
    {
        Log.i("EVENTI", "LogPurchaseEvent ");
        logsHelper.LogEnterEvent(eventName, levelId, energyLeft, rankLeft, isGift);
    }
    public void LogPurchaseEvent(String itemSKU, int item_count, int item_price, int curm_amount , int item_type, int loc, int loc_id, String loc_detail, int inapp, int plc)
    {
        Log.i("EVENTI", "LogPurchaseEvent ");
        logsHelper.LogPurchaseEvent(itemSKU, item_count, item_price, curm_amount, item_type, loc, loc_id, loc_detail, inapp, plc);
    }
    
    public void LogEventOnAppsFlyer(String message) {
        Log.i("EVENTI", "LogEventOnAppsFlyer " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the raw message string to the helper's AppsFlyer logging.
                logsHelper.LogToAppFlyer(message);
            }
        });
        
    }
    
    public void LogNormalEventEverywhere(String message) {
        Log.i("EVENTI", "LogNormalEventEverywhere " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The helper decides where the event is sent; this method only forwards the
                // message.
                logsHelper.LogEventEverywhere(message);
            }
        });
    }
    
    public void LogSpecialEvent(String message) {
        Log.i("EVENTI", "LogSpecialEvent " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the two tutorial names are handled; any other message is logged above and
                // then ignored.
                switch (message) {
                    case "TutorialBegin":
                        logsHelper.LogTutorialBeginOnFirebase();
                        break;
                    case "TutorialComplete":
                        logsHelper.LogTutorialCompleteOnFirebase();
                        break;
                        
                }
            }
        });
    }
    
    public void LogSpecialEventWithValue(String message, String value) {
        Log.i("EVENTI", "LogSpecialEventWithValue " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For level up and promo video, value must be a decimal integer string, for
                // example "12"; otherwise parseInt throws inside the runnable, and nothing here
                // catches it.
                switch (message) {
                    case "LogLevelUpOnFirebase":
                        logsHelper.LogLevelUpOnFirebase(Integer.parseInt(value));
                        break;
                    case "LogAchievementOnFirebase":
                        logsHelper.LogAchievementOnFirebase(value);
                        break;
                    case "rw_video_promotion_done":
                        // Without a break this case falls into default, which only breaks, so
                        // nothing more happens.
                        logsHelper.LogPromoVideoWatchedFirebase(Integer.parseInt(value));
                    default:
                        break;
                        
                }
            }
        });
    }

    public void LogEarnCurrency(String currency_name, int value)
    {
        Log.i("EVENTI", "LogEarnCurrency " + currency_name);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread with the currency name and amount unchanged.
                logsHelper.LogEarnCurrencyOnFirebase(currency_name, value);
            }
        });
    }

    public void LogSpentCurrency(String currency_name, String item_name, int value)
    {
        Log.i("EVENTI", "LogSpentCurrency " + item_name);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logsHelper.LogSpentCurrencyOnFirebase(item_name, currency_name, value);
            }
        });
    }

    public void UploadOnCloud(String fileName, String base64binary){
        
    }
    
    
    

}
