package com.fenlelia.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the program under Robolectric and plays the game scripts' part: it calls the activity's bridge methods
 * as the scripts do and prints what the game receives through UnitySendMessage.
 * Run: mvn -B test -Dtest=GameScriptsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {

    @Test
    public void playTheGameScripts() throws Exception {
        // The host's part: Android binds the app to Play's billing service, and the remote config console has values.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn());
        File values = File.createTempFile("remote_config", ".properties");
        Files.write(values.toPath(), "is_buyer=true\nwill_churn=false\n".getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values.getPath());

        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activity.GameStarted("");
        activity.ShowInterstitial("level_end");
        activity.CheckVideoAds("shop");
        activity.ScheduleNotification("Your%20free%20spin%20is%20ready", 2, 3600, 0, 0, 0, 0.2f, 0.6f, 1f);
        activity.LogNormalEventEverywhere("level_1_done");
        activity.LogEarnCurrency("diamonds", 25);
        activity.StartPurchase("DiamondsInapp2");
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) System.out.println("game <- " + item.msg);
        values.delete();
    }
}
