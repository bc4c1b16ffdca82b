/*
 * Every Firebase event, whatever the public method, passes through LogOnFirebase. It writes a
 * logcat line when logEnabled is set, then sends the name and Bundle to the FirebaseAnalytics
 * instance fetched once in the constructor. Only LogToAppFlyer and LogEventEverywhere reach
 * AppsFlyer, each with an empty value map and activityInstance as context. The helper keeps no
 * other state, so calls can come in any order after construction.
 */
package com.fenlelia.test;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

/**
 * Sends the game's analytics events to Firebase Analytics and AppsFlyer. The multi-value events
 * carry each value under the game's parameter name.
 */
public class LogsHelper {

    private final String LOG_TAG = "EVENTI";
    public UnityPlayerActivity activityInstance = null;
    /**
     * Public and read on every log, so flipping it later turns the console echo on or off at once.
     */
    public boolean logEnabled = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    public LogsHelper(UnityPlayerActivity activity, boolean logEnabled_)
    {
        activityInstance = activity;
        logEnabled = logEnabled_;
        // Fetched once; every later event uses this instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Key strings go out exactly as written, spelling included, so renaming one changes the
     * parameter name Firebase receives.
     */
    public void LogRWAndShopEvent(String eventName, int rw_index, int amount, int curm_ammount, int currenthire, int levelId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("rw_index", rw_index);
        bundle.putInt("amount", amount);
        bundle.putInt("curm_ammount", curm_ammount);
        bundle.putInt("currenthire", currenthire);
        bundle.putInt("levelId", levelId);
        LogOnFirebase(eventName, bundle);
    }

    public void LogEnterEvent(String eventName, int levelId, int energyLeft, int rankLeft, int isGift)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("levelId", levelId);
        bundle.putInt("energyLeft", energyLeft);
        bundle.putInt("rankLeft", rankLeft);
        bundle.putInt("isGift", isGift);
        LogOnFirebase(eventName, bundle);
    }

    /**
     * The SKU becomes the event name, not a parameter, so it must fit Firebase's event-name rules:
     * letters, digits and underscores, starting with a letter, at most 40 characters.
     */
    public void LogPurchaseEvent(String itemSKU, int item_count, int item_price, int curm_amount, int item_type, int loc, int loc_id, String loc_detail, int inapp, int plc)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("item_count", item_count);
        bundle.putInt("item_price", item_price);
        bundle.putInt("curm_amount", curm_amount);
        bundle.putInt("item_type", item_type);
        bundle.putInt("loc", loc);
        bundle.putInt("loc_id", loc_id);
        bundle.putString("loc_detail", loc_detail);
        bundle.putInt("inapp", inapp);
        bundle.putInt("plc", plc);
        LogOnFirebase(itemSKU, bundle);
    }

    public void LogToAppFlyer(String eventName)
    {
        LogToConsole("AppsFlyer event " + eventName);
        AppsFlyerLib.getInstance().trackEvent(activityInstance, eventName, new HashMap<String, Object>());
    }

    /**
     * The name goes out twice to Firebase, as the event and as the ime_eventa value, then once to
     * AppsFlyer.
     */
    public void LogEventEverywhere(String eventName)
    {
        Bundle bundle = new Bundle();
        bundle.putString("ime_eventa", eventName);
        LogOnFirebase(eventName, bundle);
        LogToAppFlyer(eventName);
    }

    public void LogTutorialBeginOnFirebase()
    {
        LogOnFirebase(FirebaseAnalytics.Event.TUTORIAL_BEGIN, new Bundle());
    }

    public void LogTutorialCompleteOnFirebase()
    {
        LogOnFirebase(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, new Bundle());
    }

    public void LogLevelUpOnFirebase(int level)
    {
        Bundle bundle = new Bundle();
        // The int level is widened to long for the predefined LEVEL parameter.
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        LogOnFirebase(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    public void LogAchievementOnFirebase(String achievementId)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, achievementId);
        LogOnFirebase(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
    }

    public void LogPromoVideoWatchedFirebase(int value)
    {
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        // A custom event name rather than a predefined Firebase event.
        LogOnFirebase("rw_video_promotion_done", bundle);
    }

    public void LogEarnCurrencyOnFirebase(String currency, int value)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        LogOnFirebase(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
    }

    public void LogSpentCurrencyOnFirebase(String item, String currency, int value)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        LogOnFirebase(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }

    private void LogOnFirebase(String eventName, Bundle bundle)
    {
        // With logEnabled false the logcat line is skipped, but the event is still sent.
        LogToConsole("Firebase event " + eventName);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    private void LogToConsole(String text)
    {
        if (logEnabled) {
            Log.i(LOG_TAG, text);
        }
    }
}
