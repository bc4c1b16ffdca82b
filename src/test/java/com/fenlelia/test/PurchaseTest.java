/*
 * Exercises in-app purchasing through the activity and IabHelper, with bind() registering the
 * billing service before the activity asks for it. Most tests call startGameWithBilling, then
 * drive StartPurchase, onActivityResult or CheckConsumablePurchase and read the game's messages,
 * the dialogs and the service's consumed list. PaidBillingService reports the purchases given to
 * owning() as owned and consumes any whose token appears in them. The last test uses IabHelper
 * directly to show that its async operations refuse to overlap.
 */
package com.fenlelia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingServiceStandIn;
import com.fenlelia.test.util.IabHelper;
import com.fenlelia.test.util.IabResult;
import com.fenlelia.test.util.Purchase;
import com.fenlelia.test.util.SecurePublicKeyHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** In-app purchases (job 6), with Play's billing service played by its stand-in, bound as Android would. */
public class PurchaseTest extends GameTest {
    /**
     * The purchaseToken token-2 is what consumePurchase matches and what consumed records.
     */
    private static final String PURCHASE_DATA = "{\"productId\":\"pack_diamonds_2\",\"purchaseToken\":\"token-2\"}";
    // Base64 that is no signature of PURCHASE_DATA by the app's key (only Play holds the private key).
    private static final String UNVERIFIABLE_SIGNATURE = "bm90IGEgc2lnbmF0dXJl";

    /** The billing stand-in set to paid, by the tests alone: it owns the purchases given to it and consumes them. */
    static class PaidBillingService extends BillingServiceStandIn {
        /**
         * ownedData and ownedSignatures are parallel lists: the entry at each index of one pairs
         * with the same index of the other, and owning keeps them aligned by adding to both.
         */
        final ArrayList<String> ownedData = new ArrayList<>();
        final ArrayList<String> ownedSignatures = new ArrayList<>();
        /**
         * A thread-safe list, because tests poll it through idleUntil, which serves work finishing
         * on another thread.
         */
        final List<String> consumed = new CopyOnWriteArrayList<>();

        PaidBillingService owning(String purchaseData, String signature) {
            ownedData.add(purchaseData);
            ownedSignatures.add(signature);
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Keeps the base answer but replaces its two lists with the owned ones, so every owned
            // purchase is reported whatever type or continuation token is asked for.
            Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ownedData);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSignatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String data : ownedData) {
                // The token is matched together with its quotes, so token-2 matches PURCHASE_DATA
                // but would not match a purchase whose token is token-20. Unmatched tokens get the
                // base class's answer.
                if (data.contains("\"" + purchaseToken + "\"")) {
                    consumed.add(purchaseToken);
                    return BILLING_RESPONSE_RESULT_OK;
                }
            }
            return super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    /** The host's part: Android binds the app to the service answering Play's billing intent. */
    private static void bind(BillingServiceStandIn service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", service.getClass().getName()), service);
    }

    /** The game starts, and billing is set up once the prices have reached it. */
    private void startGameWithBilling() throws InterruptedException {
        activity.GameStarted("x");
        // Eight matches the catalogue checked in gameStartedSendsTheCataloguePrices. Polling is
        // needed because the prices arrive from work on another thread.
        idleUntil(() -> sent("SetInAppPrice").size() == 8);
    }

    private String tryAgainLater() {
        return activity.getString(R.string.please_try_again_later);
    }

    private static boolean alertShown(String message) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // True only while the newest alert dialog is still showing with exactly this message; an
        // older alert or a dismissed one does not count.
        return latest != null && latest.isShowing() && message.equals(shadowOf(latest).getMessage().toString());
    }

    @Test
    public void gameStartedSendsTheCataloguePrices() throws InterruptedException {
        bind(new BillingServiceStandIn());
        startGameWithBilling();
        // Each payload is a product name, the separator #@# and its price, in catalogue order, for
        // example inApp2#@#$4.99.
        assertEquals(Arrays.asList("inApp0#@#$0.99", "inApp1#@#$1.99", "inApp2#@#$4.99", "inApp3#@#$9.99",
                "inApp4#@#$19.99", "inApp5#@#$49.99", "inAppPiggy#@#$2.99", "inAppSpecial#@#$3.99"), sent("SetInAppPrice"));
    }

    @Test
    public void refusedPurchaseClosesThePleaseWaitDialogAndAlerts() throws InterruptedException {
        bind(new BillingServiceStandIn());
        startGameWithBilling();
        // The please-wait dialog is captured before the purchase, so the test can check that it is
        // shown and later closed once the refusal alert appears.
        Dialog pleaseWait = activity.customInAppPurchaseHelper.alertDialogPleaseWait;
        activity.StartPurchase("DiamondsInapp2");
        idle();
        assertTrue(ShadowDialog.getShownDialogs().contains(pleaseWait));
        idleUntil(() -> alertShown(tryAgainLater()));
        assertTrue(alertShown(tryAgainLater()));
        assertFalse(pleaseWait.isShowing());
    }

    @Test
    public void unknownProductStartsNothing() throws InterruptedException {
        bind(new BillingServiceStandIn());
        startGameWithBilling();
        activity.StartPurchase("DiamondsInapp9");
        idle();
        // DiamondsInapp9 has no product, so the only result is the log line, and no dialog is
        // shown, not even the please-wait one.
        assertTrue(logs("inAppPurchase").contains("Sku for consumable inApp not defined properly"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void purchaseResultFailingValidationBreaksThePurchase() {
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE_DATA)
                .putExtra("INAPP_DATA_SIGNATURE", UNVERIFIABLE_SIGNATURE);
        // A purchase result with the request code and RESULT_OK still goes through signature
        // validation. Failing it logs the appsflyer failure, shows the alert and sends the game no
        // InAppPurchased.
        activity.onActivityResult(CustomInAppPurchaseHelper.INAPP_PURCHASE_REQUEST_CODE, Activity.RESULT_OK, data);
        idle();
        assertTrue(logs("appsflyer").contains("onValidateInAppFailure called: signature does not verify"));
        assertTrue(alertShown(tryAgainLater()));
        assertTrue(sent("InAppPurchased").isEmpty());
    }

    @Test
    public void consumingAnOwnedPurchaseGivesTheGameItsProduct() throws Exception {
        PaidBillingService paid = new PaidBillingService().owning(PURCHASE_DATA, UNVERIFIABLE_SIGNATURE);
        bind(paid);
        startGameWithBilling();
        // Past the signature checks: the purchase is handed over as if it had verified.
        activity.customInAppPurchaseHelper.CheckConsumablePurchase(new Purchase(PURCHASE_DATA));
        idleUntil(() -> !sent("InAppPurchased").isEmpty());
        // For the purchase with productId pack_diamonds_2, the game hears the product by its own
        // name, DiamondsInapp2, and the service records the consumed token.
        assertEquals(Collections.singletonList("DiamondsInapp2"), sent("InAppPurchased"));
        assertEquals(Collections.singletonList("token-2"), paid.consumed);
    }

    @Test
    public void withoutBillingServiceStartPurchaseAlerts() throws InterruptedException {
        // Nothing is bound here, so setup fails. The test waits for that failure log before
        // calling StartPurchase, which must then alert instead of starting a purchase.
        activity.GameStarted("x");
        idleUntil(() -> logs("inAppPurchase").stream().anyMatch(m -> m.startsWith("Problem setting up In-app Billing")));
        activity.StartPurchase("DiamondsInapp2");
        idle();
        assertTrue(alertShown(tryAgainLater()));
    }

    @Test
    public void ownedPurchaseWhoseSignatureDoesNotVerifyIsNotAccepted() throws InterruptedException {
        PaidBillingService paid = new PaidBillingService().owning(PURCHASE_DATA, UNVERIFIABLE_SIGNATURE);
        bind(paid);
        startGameWithBilling();
        // An accepted purchase would have been consumed at once, behind the please-wait dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(paid.consumed.isEmpty());
    }

    @Test
    public void oneOperationRunsAtATime() throws Exception {
        // getPurchases blocks on this latch, which holds the query in progress while consumes are
        // tried. The five-second limit keeps a missed countDown from hanging the test.
        final CountDownLatch queryMayFinish = new CountDownLatch(1);
        PaidBillingService paid = new PaidBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                try {
                    queryMayFinish.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        }.owning(PURCHASE_DATA, UNVERIFIABLE_SIGNATURE);
        bind(paid);
        IabHelper helper = new IabHelper(activity, new SecurePublicKeyHelper().returnSecurekey());
        List<IabResult> setup = new CopyOnWriteArrayList<>();
        helper.startSetup(setup::add);
        idleUntil(() -> setup.size() == 1);
        Purchase purchase = new Purchase(PURCHASE_DATA);
        List<IabResult> queried = new CopyOnWriteArrayList<>();
        List<IabResult> consumes = new CopyOnWriteArrayList<>();

        helper.queryInventoryAsync(true, Collections.singletonList("pack_diamonds_2"), (r, inv) -> queried.add(r));
        // This consume starts while the query waits on the latch, so it fails at once instead of
        // queuing.
        helper.consumeAsync(purchase, (p, r) -> consumes.add(r));
        idle();
        assertTrue(consumes.get(0).isFailure());
        // The refusal leaves the query in progress: a third call is refused too.
        assertTrue(helper.ismAsyncInProgress());
        helper.consumeAsync(purchase, (p, r) -> consumes.add(r));
        idle();
        assertEquals(2, consumes.size());
        assertTrue(consumes.get(1).isFailure());

        queryMayFinish.countDown();
        idleUntil(() -> queried.size() == 1);
        assertTrue(queried.get(0).isSuccess());
        // Finishing the query consumes nothing by itself. Only the next consumeAsync, made when no
        // operation is in progress, succeeds and consumes token-2.
        assertTrue(paid.consumed.isEmpty());

        helper.consumeAsync(purchase, (p, r) -> consumes.add(r));
        idleUntil(() -> consumes.size() == 3);
        assertTrue(consumes.get(2).isSuccess());
        assertEquals(Collections.singletonList("token-2"), paid.consumed);
    }
}
