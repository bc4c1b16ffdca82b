/*
 * Checks how the activity's logging bridge methods turn game calls into analytics events. The
 * events are read back from the FirebaseAnalytics and AppsFlyer log tags, one line per event.
 * assertLogged finds a Firebase line by its event name and its listed parameters.
 */
package com.fenlelia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnalyticsTest extends GameTest {

    private static List<String> firebase() {
        return logs(FirebaseAnalytics.TAG);
    }

    /**
     * Passes on the first line that starts with the event name and a space and contains each
     * name=value after a space, in any order. Otherwise it fails and lists every Firebase line.
     */
    private static void assertLogged(String event, String... params) {
        for (String line : firebase()) {
            if (line.startsWith(event + " ") && Arrays.stream(params).allMatch(p -> line.contains(" " + p))) return;
        }
        throw new AssertionError(event + " " + Arrays.toString(params) + " not in " + firebase());
    }

    @Test
    public void multiValueEventsCarryEachValueUnderItsName() {
        // Positional numbers land under fixed parameter names: for example, the 2 passed second to
        // LogRWAndShopEvent is logged as amount=2.
        activity.LogRWAndShopEvent("rw_shop", 1, 2, 3, 4, 5);
        activity.LogEnterEvent("enter_level", 7, 8, 9, 1);
        activity.LogPurchaseEvent("pack_diamonds_0", 1, 99, 10, 2, 3, 4, "shop", 1, 0);
        assertLogged("rw_shop", "rw_index=1", "amount=2", "curm_ammount=3", "currenthire=4", "levelId=5");
        assertLogged("enter_level", "levelId=7", "energyLeft=8", "rankLeft=9", "isGift=1");
        assertLogged("pack_diamonds_0", "item_count=1", "item_price=99", "loc_detail=shop", "plc=0");
    }

    @Test
    public void appsFlyerEventsGoToAppsFlyerAloneAndEverywhereEventsToBoth() {
        activity.LogEventOnAppsFlyer("af_only");
        activity.LogNormalEventEverywhere("both");
        // An empty parameter map prints as {}. Only the everywhere event reaches Firebase, and it
        // carries its own name as ime_eventa.
        assertEquals(Arrays.asList("af_only {}", "both {}"), logs(AppsFlyerLib.TAG));
        assertEquals(Collections.singletonList("both ime_eventa=both"), firebase());
    }

    @Test
    public void specialEventsAreFirebasesOwnEvents() {
        activity.LogSpecialEvent("TutorialBegin");
        activity.LogSpecialEvent("Unknown");
        activity.LogSpecialEventWithValue("LogLevelUpOnFirebase", "12");
        activity.LogSpecialEventWithValue("LogAchievementOnFirebase", "first_win");
        activity.LogSpecialEventWithValue("rw_video_promotion_done", "3");
        activity.LogEarnCurrency("diamonds", 50);
        activity.LogSpentCurrency("diamonds", "hat", 20);
        assertTrue(firebase().contains("tutorial_begin"));
        assertLogged("level_up", "level=12");
        assertLogged("unlock_achievement", "achievement_id=first_win");
        assertLogged("rw_video_promotion_done", "value=3");
        assertLogged("earn_virtual_currency", "virtual_currency_name=diamonds", "value=50");
        assertLogged("spend_virtual_currency", "item_name=hat", "virtual_currency_name=diamonds", "value=20");
        // Seven calls give six lines because Unknown maps to no Firebase event and logs nothing.
        assertEquals(6, firebase().size());
    }
}
