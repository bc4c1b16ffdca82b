package com.fenlelia.test;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules and cancels the alarms that broadcast to MyReceiver. The id given here becomes both
 * the alarm request code and the notification id.
 */
public class NotificationsHelper {

    public UnityPlayerActivity activityInstance = null;

    // Log info
    public boolean logEnabled = false;

    public NotificationsHelper(UnityPlayerActivity instanceRef, boolean logEnb) {
        activityInstance = instanceRef;
        logEnabled = logEnb;
    }

    public  void ScheduleNotification(String notifName , int id, int secondsFromNow, int iconIndex, int imageIndex, int soundIndex, float r , float g, float b)
    {
        // The long cast avoids int overflow. For example, 3,000,000 s × 1000 = 3e9, which is past
        // the int maximum. A past time is still scheduled and fires at once.
        long futureInMillis = System.currentTimeMillis() + (long)secondsFromNow * 1000;

        // Only a negative absolute time is rejected.
        if(futureInMillis < 0)
        {
            return;
        }
        else
        {
        Intent notificationIntent = new Intent(activityInstance, MyReceiver.class);
        notificationIntent.putExtra(MyReceiver.SUBJECT_KEY, notifName);
        notificationIntent.putExtra(MyReceiver.ID_KEY, id);
        notificationIntent.putExtra(MyReceiver.ICON_INDEX_KEY,iconIndex);
        notificationIntent.putExtra(MyReceiver.BIGIMAGE_INDEX_KEY,imageIndex);
        notificationIntent.putExtra(MyReceiver.SOUND_INDEX_KEY,soundIndex);
        notificationIntent.putExtra(MyReceiver.COLOR_R_KEY, r);
        notificationIntent.putExtra(MyReceiver.COLOR_G_KEY, g);
        notificationIntent.putExtra(MyReceiver.COLOR_B_KEY, b);



        AlarmManager alarmManager = (AlarmManager) activityInstance.getSystemService(activityInstance.ALARM_SERVICE);
          // The request code is the id, so scheduling the same id again replaces the earlier
          // alarm, and FLAG_UPDATE_CURRENT gives it this call's extras.
          alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, PendingIntent.getBroadcast(activityInstance, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            if(logEnabled)
            {
                Log.i("Unity", "Notif je --->" + notifName.toString()+ " za vreme " + futureInMillis + " id je:  " + MyReceiver.SUBJECT_KEY);
            }
        }

    }

public void CancelSpecificNotification(int notifID)
{
    // brise notifikaciju i iz alarm managera i iz notif managera

    NotificationManager NM = (NotificationManager) activityInstance.getSystemService(Context.NOTIFICATION_SERVICE);


    // Clears both the pending alarm and any notification already shown under this id.
    CancelNotification(notifID);
    NM.cancel(notifID);

    if(logEnabled)
    {

        Log.i("Unity", "Brisem notif: " + notifID);
    }


}

public void CancelNotification(int id)
{
    AlarmManager alarmMgr;
    alarmMgr = (AlarmManager)activityInstance.getSystemService(activityInstance.ALARM_SERVICE);

    // Extras are ignored when matching PendingIntents, so an intent without extras still finds the
    // alarm scheduled with the same id.
    Intent intent = new Intent(activityInstance, MyReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(activityInstance, id, intent, 0);

    pendingIntent.cancel();
    alarmMgr.cancel(pendingIntent);
}

/**
 * The subject is ignored. Only ids 0–15 are cleared, and alarms under any other id stay scheduled.
 */
public void CancelNotifications(String subject)
{

    // subject se ovdje ne koristi; brisu se sve notifikacije sa unapred poznatim id-jevima 0-15


    CancelSpecificNotification(0);
    CancelSpecificNotification(1);
    CancelSpecificNotification(2);
    CancelSpecificNotification(3);
    CancelSpecificNotification(4);
    CancelSpecificNotification(5);
    CancelSpecificNotification(6);
    CancelSpecificNotification(7);
    CancelSpecificNotification(8);
    CancelSpecificNotification(9);
    CancelSpecificNotification(10);
    CancelSpecificNotification(11);
    CancelSpecificNotification(12);
    CancelSpecificNotification(13);
    CancelSpecificNotification(14);
    CancelSpecificNotification(15);

}



}
