/*
 * Handles a tap on a notification posted by MyReceiver. It reads the notification id from the
 * broadcast, logs a click event to Firebase Analytics under the name that id maps to, and opens
 * UnityPlayerActivity. Id 15 also stores a free-pass flag in the default shared preferences.
 */
package com.fenlelia.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class NotifClickedReceiver extends BroadcastReceiver {

    private FirebaseAnalytics mFirebaseAnalytics;
    public static final String KEY_FREE_PASS = "KEY_FREE_PASS";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.hasExtra("notifikacija_id"))
        {
           // The -1 default is returned when the extra is not an int; only non-negative ids are
           // logged.
           int notifid= intent.getIntExtra("notifikacija_id",-1);
           if(notifid>=0)
            LogNotifOpenOnFirebase(GetNotificationName(notifid),context);

           if (notifid==15)
           {
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
               // apply saves the flag without blocking the receiver.
               prefs.edit().putBoolean(KEY_FREE_PASS, true).apply();
           }

        }
        // Runs whether or not the id extra was present; FLAG_ACTIVITY_NEW_TASK is needed because a
        // receiver's context is not an Activity.
        Intent startApp = new Intent(context, UnityPlayerActivity.class);
        startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startApp);

    }

    //firebase log
    void LogNotifOpenOnFirebase(String notif_name, Context activity)
    {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        // For example, id 2 logs "notif_spin_name1_click".
        String eventname= "notif_" + notif_name + "_click";

        //------------ google firebase log event
        Bundle bundle = new Bundle();
        bundle.putString("ime_eventa", eventname);
        Log.i("UnityFirebase","Loguj Flurry Dogadjaj android studio : " +eventname);

        mFirebaseAnalytics.logEvent(eventname, bundle);


    }

    //vraca ime notifikacije na osnovu ID-a, koristi se za firebase log
    String GetNotificationName(int index)
    {
        String id = String.valueOf(index);

        // Same table as MyReceiver.GetNotificationName, so the impression and click events for one
        // id share a name; ids outside 0–15 return their decimal string.
        switch (index)
        {

            case 0: id="coins_name"; break;
            case 1: id="coins_noname"; break;
            case 2: id="spin_name1"; break;
            case 3: id="spin_noname1"; break;
            case 4: id="spin_name2"; break;
            case 5: id="spin_noname2"; break;
            case 6: id="ldrboard1"; break;
            case 7: id="ldrboard2"; break;
            case 8: id="ldrboard_name3"; break;
            case 9: id="ldrboard_noname3"; break;
            case 10: id="churn_name"; break;
            case 11: id="churn_noname"; break;
            case 12: id="retention"; break;
            case 13: id="level1"; break;
            case 14: id="level2"; break;
            case 15: id="free_pass"; break;
        }

        return id;
    }
}
