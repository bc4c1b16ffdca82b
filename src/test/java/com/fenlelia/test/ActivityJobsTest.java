/*
 * Drives the activity's bridge methods as the game's scripts call them, then checks the results:
 * messages read back through sent(), log lines, alarms, notifications and shared preferences. Each
 * test starts from the activity GameTest has just set up, and idle() runs posted main-looper work
 * before results are read. A notification takes two steps here: ScheduleNotification registers an
 * alarm, and the test sends that alarm's PendingIntent by hand to get the notification posted.
 */
package com.fenlelia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class ActivityJobsTest extends GameTest {

    @Test
    public void startBuildsHelpersAndAddsTheHiddenOverlay() {
        assertNotNull(activity.logsHelper);
        assertNotNull(activity.miscellaneousHelper);
        assertNotNull(activity.firebaseRemoteHelper);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // After setup, content holds two children, and the second one, at index 1, starts out
        // GONE.
        assertEquals(2, content.getChildCount());
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());
        assertTrue(logs("Chartboost").contains("startWithAppId YOUR_CHARTBOOST_APP_ID"));
        assertTrue(logs("Chartboost").contains("onResume"));
    }

    @Test
    public void gameStartedStartsTheGame() {
        activity.GameStarted("");
        assertEquals(Collections.singletonList("Engleski"), sent("SetLanguageAndStartGame"));
    }

    @Test
    public void showInterstitialWithNoAdHandsTheLocationToTheGame() {
        activity.ShowInterstitial("menu");
        idle();
        assertEquals(Collections.singletonList("menu"), sent("ShowNativeAdsAfterInterstitial"));
    }

    @Test
    public void noInterstitialWithin30SecondsOfTheLastAdClosing() throws Exception {
        // interstitialHelper is private, so reflection reaches it to mark an ad as showing and
        // then as closed; ShowInterstitial is expected to send nothing in either state.
        Field field = UnityPlayerActivity.class.getDeclaredField("interstitialHelper");
        field.setAccessible(true);
        InterstitialHelper interstitialHelper = (InterstitialHelper) field.get(activity);
        interstitialHelper.setInterstitialShown(true);
        activity.ShowInterstitial("shown");
        interstitialHelper.setInterstitialShown(false);
        activity.ShowInterstitial("closed");
        assertEquals(Collections.emptyList(), sent("ShowNativeAdsAfterInterstitial"));

        // Back-dating the last-ad time to 30000 ms before now lets the next call through, so a
        // wait of exactly 30 seconds already counts as elapsed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("KEY_TIME_WHEN_ACTIVITY_SHOWED_LAST_AD", System.currentTimeMillis() - 30000).apply();
        activity.ShowInterstitial("later");
        assertEquals(Collections.singletonList("later"), sent("ShowNativeAdsAfterInterstitial"));
    }

    @Test
    public void checkVideoAdsWithNoVideoLoaded() {
        activity.CheckVideoAds("shop");
        idle();
        assertEquals(Collections.singletonList("noVideo"), sent("VideoAdsChecked"));
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires() throws Exception {
        // The arguments are a URL-encoded subject whose %20 arrives as a space, id 2, a 60-second
        // delay and three zeros, then red, green and blue as fractions. The values 1, 0.5 and 0
        // come out as the color 0xFFFF8000, with the half mapped to 0x80.
        activity.ScheduleNotification("Spin%20now", 2, 60, 0, 0, 0, 1f, 0.5f, 0f);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The one second below 60000 ms allows for time spent during the call.
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 59000);

        alarm.operation.send();
        idle();
        Notification notification = notifications().getNotification(2);
        assertEquals("Fenlelia", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFFFF8000, notification.color);
        assertTrue(logs("FirebaseAnalytics").contains("notif_spin_name1_imp ime_eventa=notif_spin_name1_imp"));
    }

    @Test
    public void schedulingAnIdAgainPostsTheNewSubject() throws Exception {
        // Both calls use id 3, and the alarm taken next posts New, so the later call's subject is
        // the one shown.
        activity.ScheduleNotification("Old", 3, 60, 0, 0, 0, 1f, 1f, 1f);
        activity.ScheduleNotification("New", 3, 60, 0, 0, 0, 1f, 1f, 1f);
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals("New", notifications().getNotification(3).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void freePassNotificationClickReachesTheGameOnce() throws Exception {
        activity.GameStarted("");
        activity.ScheduleNotification("Free pass", 15, 0, 0, 0, 0, 1f, 1f, 1f);
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        idle();

        // Clicking the posted notification logs the click event, relaunches UnityPlayerActivity
        // and stores KEY_FREE_PASS as true.
        notifications().getNotification(15).contentIntent.send();
        idle();
        assertTrue(logs("FirebaseAnalytics").contains("notif_free_pass_click ime_eventa=notif_free_pass_click"));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("KEY_FREE_PASS", false));

        // Two pause and resume cycles still give a single AppLaunchedFromFreePass with payload
        // aaa, so the stored flag is acted on once.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(Arrays.asList("aaa"), sent("AppLaunchedFromFreePass"));
    }

    @Test
    public void cancelSpecificNotificationRemovesAlarmAndNotification() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        activity.ScheduleNotification("Coins", 0, 0, 0, 0, 0, 1f, 1f, 1f);
        // peekNextScheduledAlarm leaves the alarm in the shadow's list, so the later null read
        // shows that CancelSpecificNotification removed the rescheduled alarm, along with the
        // notification already posted for id 0.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        activity.ScheduleNotification("Coins again", 0, 3600, 0, 0, 0, 1f, 1f, 1f);

        activity.CancelSpecificNotification(0);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications().getNotification(0));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
