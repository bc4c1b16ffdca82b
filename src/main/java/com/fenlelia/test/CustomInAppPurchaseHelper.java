/*
 * Connects a Unity game to in-app billing through IabHelper for eight consumable products: six
 * diamond packs, a piggy bank and a special offer. GameHasStarted sets up the helper, and on
 * success it queries the inventory, sends each localized price string to the Unity object
 * "Communication" and consumes any purchase still owned. StartPurchase maps a game-side id to a
 * SKU and launches the purchase flow, whose result goes through CheckConsumablePurchase to
 * ConsumePurchase. The consume callback grants the item with the activity's PurchaseSuccessful.
 * Prices and currency sit in static fields read by GetActivePrice and GetActiveCurrency, and one
 * shared please-wait dialog covers the async steps.
 */
package com.fenlelia.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.fenlelia.test.util.IabHelper;
import com.fenlelia.test.util.IabResult;
import com.fenlelia.test.util.Inventory;
import com.fenlelia.test.util.Purchase;
import com.fenlelia.test.util.SecurePublicKeyHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class CustomInAppPurchaseHelper {

    /**
     * Preference key read by isAppPremium; a missing entry counts as false.
     */
    private final String PREMIUM_APP_PREFS_KEY = "PREMIUM_APP_PREFS_KEY";

    /**
     * Hosts the dialogs, supplies string resources and receives PurchaseSuccessful for each
     * granted item.
     */
    public UnityPlayerActivity activityInstance = null;
    public boolean logEnabled = false;

    SecurePublicKeyHelper securePublicKeyHelper;

    /**
     * Passed to launchPurchaseFlow, so the activity result with this code is the one the helper
     * matches in InAppOnActivityResult.
     */
    public static final int INAPP_PURCHASE_REQUEST_CODE = 10000;
    private static final String TAG = "inAppPurchase";

    String currentInApp = "";
    private SharedPreferences sp;
    ProgressDialog alertDialogPleaseWait;

    /**
     * Set only after a successful setup that found no async operation running; it gates both
     * inventory queries and purchase requests.
     */
    boolean inAppPossible = false;

    /**
     * SKU strings are final with literal initializers, which makes them compile-time constants
     * usable as case labels in the string switches of ConsumePurchase and GetActivePrice; dropping
     * final or computing them stops those switches from compiling.
     */
    public final String inAppDiamondsPack_0 = "pack_diamonds_0";
    public final String inAppDiamondsPack_1 = "pack_diamonds_1";
    public final String inAppDiamondsPack_2 = "pack_diamonds_2";
    public final String inAppDiamondsPack_3 = "pack_diamonds_3";
    public final String inAppDiamondsPack_4 = "pack_diamonds_4";
    public final String inAppDiamondsPack_5 = "pack_diamonds_5";

    public final String inAppPiggyBank = "in_app_piggy_bank";
    public final String inAppSpecialOffer = "special_offer";

    /**
     * Taken from pack_diamonds_0 alone and applied to every product; null until the first
     * successful details read.
     */
    public static String currencyForAllInapps;
    /**
     * Micro amounts from getPriceAmountMicros, one per SKU; static, so shared by all instances,
     * and 0 until ReturnProductDetailsForAllInApps assigns them.
     */
    public static long localInAppPriceDiamonds0;
    public static long localInAppPriceDiamonds1;
    public static long localInAppPriceDiamonds2;
    public static long localInAppPriceDiamonds3;
    public static long localInAppPriceDiamonds4;
    public static long localInAppPriceDiamonds5;
    public static long localInAppPricePiggyBank;
    public static long localInAppPriceSpecialOffer;

    /**
     * Null before GameHasStarted and after InAppOnDestroy; the billing callbacks check it before
     * doing anything.
     */
    IabHelper mHelper;
    boolean mozePozivInApp = true;

    /**
     * Holds the SKU of the latest StartPurchase call, including null when the id matched no case;
     * GetActivePrice switches on it.
     */
    String purchaseStartedSKU = "";

    public CustomInAppPurchaseHelper(UnityPlayerActivity instance, boolean enableLog) {
        activityInstance = instance;
        logEnabled = enableLog;

        // The dialog is built once and tied to this activity; billing itself is set up later, in
        // GameHasStarted.
        alertDialogPleaseWait = new ProgressDialog(activityInstance);
        alertDialogPleaseWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        alertDialogPleaseWait.setMessage(activityInstance.getString(R.string.please_wait));
        alertDialogPleaseWait.setIndeterminate(true);
        // With both cancel paths off, neither back nor an outside touch closes the spinner, so
        // only StopPleaseWaittDialog removes it.
        alertDialogPleaseWait.setCanceledOnTouchOutside(false);
        alertDialogPleaseWait.setCancelable(false);
    }

    public void GameHasStarted(){

        // Without an activity no helper is built and inAppPossible stays false, so later purchase
        // requests show the try-again alert.
        if (activityInstance == null) return;

        securePublicKeyHelper = new SecurePublicKeyHelper();
        // The string from returnSecurekey goes to IabHelper unchanged.
        mHelper = new IabHelper(activityInstance,securePublicKeyHelper.returnSecurekey());

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }

                // The helper may have been disposed by InAppOnDestroy before setup finished.
                if (mHelper == null) return;
                // Returning here skips setting inAppPossible, so billing stays unavailable until
                // GameHasStarted runs again.
                if (mHelper.ismAsyncInProgress()) return;

                inAppPossible = true;
                Log.d(TAG, "setting up In-app Billing success");
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                // Querying right after setup both publishes prices and consumes purchases still
                // owned.
                GetUserCurrentinAppState();
            }


        });
    }

    /**
     * Modal alert with a single OK button; the napomena text becomes the message, and the title is
     * always the purchasing-problem string.
     */
    private void ShowErrorAlert(Activity activityInstance, String napomena) {
        Log.d(TAG, "ShowErrorAlert: 1");
        AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);
        builder.setTitle(activityInstance.getResources().getString(R.string.problem_purchasing))
                .setMessage(napomena)
                .setCancelable(false)
                .setPositiveButton(activityInstance.getResources().getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "ShowErrorAlert: 2");
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        Log.d(TAG, "ShowErrorAlert: 3");
    }

    /**
     * The activity argument is ignored; the dialog built in the constructor is shown.
     */
    public void StartPleaseWaitDialog(Activity activityInstance) {
        Log.d(TAG, "StartPleaseWaitDialog: 1");
        alertDialogPleaseWait.show();
    }

    public void StopPleaseWaittDialog() {
        Log.d(TAG, "StopPleaseWaittDialog: 1");
        // Android ignores dismiss on a dialog that is not showing, so callers can run this on any
        // path.
        if (alertDialogPleaseWait != null) {
            Log.d(TAG, "StopPleaseWaittDialog: 2");
            alertDialogPleaseWait.dismiss();
        }

        Log.d(TAG, "StopPleaseWaittDialog: 3");

    }

    public void GetUserCurrentinAppState() {

        if (mHelper == null || !inAppPossible) {
            Log.d(TAG, "mHelper was not initialized, cannot find product data");
            return;
        }

        // The order here doesn't matter, because the callback looks up each SKU by name.
        List<String> additionalSkuList = new ArrayList<String>();

        additionalSkuList.add(inAppPiggyBank);

        additionalSkuList.add(inAppDiamondsPack_0);
        additionalSkuList.add(inAppDiamondsPack_1);
        additionalSkuList.add(inAppDiamondsPack_2);
        additionalSkuList.add(inAppDiamondsPack_3);
        additionalSkuList.add(inAppDiamondsPack_4);
        additionalSkuList.add(inAppDiamondsPack_5);

        additionalSkuList.add(inAppSpecialOffer);

        // True asks the query for item details of the listed SKUs, which
        // ReturnProductDetailsForAllInApps reads prices from.
        boolean queryProductItemDetails = true;

        mHelper.queryInventoryAsync(queryProductItemDetails, additionalSkuList,
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        if (mHelper == null) return;
                        if (result == null) return;
                        // A failed query is dropped silently; prices and owned purchases wait
                        // until GetUserCurrentinAppState runs again.
                        if (result.isFailure()) {
                            return;
                        }

                        if (inventory != null) {

                            // Prices come first so the static price fields are filled before
                            // consume callbacks read them; a read failure is caught inside and
                            // schedules a retry, and consumption below still proceeds.
                            ReturnProductDetailsForAllInApps(inventory);

                            // Null entries are skipped by CheckConsumablePurchase; each non-null
                            // one starts its own consume.
                            CheckConsumablePurchase(inventory.getPurchase(inAppDiamondsPack_0));
                            CheckConsumablePurchase(inventory.getPurchase(inAppDiamondsPack_1));
                            CheckConsumablePurchase(inventory.getPurchase(inAppDiamondsPack_2));
                            CheckConsumablePurchase(inventory.getPurchase(inAppDiamondsPack_3));
                            CheckConsumablePurchase(inventory.getPurchase(inAppDiamondsPack_4));
                            CheckConsumablePurchase(inventory.getPurchase(inAppDiamondsPack_5));

                            CheckConsumablePurchase(inventory.getPurchase(inAppPiggyBank));
                            CheckConsumablePurchase(inventory.getPurchase(inAppSpecialOffer));
                        }

                    }
                });

    }

    /**
     * Reads micro amounts and display prices for all eight SKUs, then sends each display price to
     * Unity as key, "#@#", price, for example "inApp2#@#" followed by the pack_diamonds_2 price
     * string. Every read happens before any send, so a throwing read means no message goes out for
     * that attempt, though statics assigned before the failure keep their new values.
     */
    private void ReturnProductDetailsForAllInApps(Inventory inventory) {


        String localInAppPriceStringDiamonds0 = "";
        String localInAppPriceStringDiamonds1 = "";
        String localInAppPriceStringDiamonds2 = "";
        String localInAppPriceStringDiamonds3 = "";
        String localInAppPriceStringDiamonds4 = "";
        String localInAppPriceStringDiamonds5 = "";

        String localInAppPriceStringPiggyBank = "";
        String localInAppPriceStringSpecialOffer = "";

        try {
            currencyForAllInapps = inventory.getSkuDetails(inAppDiamondsPack_0).getPriceCurrencyCode();

            localInAppPriceDiamonds0 = inventory.getSkuDetails(inAppDiamondsPack_0).getPriceAmountMicros();
            localInAppPriceDiamonds1 = inventory.getSkuDetails(inAppDiamondsPack_1).getPriceAmountMicros();
            localInAppPriceDiamonds2 = inventory.getSkuDetails(inAppDiamondsPack_2).getPriceAmountMicros();
            localInAppPriceDiamonds3 = inventory.getSkuDetails(inAppDiamondsPack_3).getPriceAmountMicros();
            localInAppPriceDiamonds4 = inventory.getSkuDetails(inAppDiamondsPack_4).getPriceAmountMicros();
            localInAppPriceDiamonds5 = inventory.getSkuDetails(inAppDiamondsPack_5).getPriceAmountMicros();

            localInAppPricePiggyBank = inventory.getSkuDetails(inAppPiggyBank).getPriceAmountMicros();
            localInAppPriceSpecialOffer = inventory.getSkuDetails(inAppSpecialOffer).getPriceAmountMicros();

            localInAppPriceStringDiamonds0 = inventory.getSkuDetails(inAppDiamondsPack_0).getPrice();
            localInAppPriceStringDiamonds1 = inventory.getSkuDetails(inAppDiamondsPack_1).getPrice();
            localInAppPriceStringDiamonds2 = inventory.getSkuDetails(inAppDiamondsPack_2).getPrice();
            localInAppPriceStringDiamonds3 = inventory.getSkuDetails(inAppDiamondsPack_3).getPrice();
            localInAppPriceStringDiamonds4 = inventory.getSkuDetails(inAppDiamondsPack_4).getPrice();
            localInAppPriceStringDiamonds5 = inventory.getSkuDetails(inAppDiamondsPack_5).getPrice();

            localInAppPriceStringPiggyBank = inventory.getSkuDetails(inAppPiggyBank).getPrice();
            localInAppPriceStringSpecialOffer = inventory.getSkuDetails(inAppSpecialOffer).getPrice();

            // UnitySendMessage calls SetInAppPrice on the GameObject named Communication; the part
            // before #@# names the product, so these keys must match what the game expects.
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inApp0#@#" + localInAppPriceStringDiamonds0);
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inApp1#@#" + localInAppPriceStringDiamonds1);
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inApp2#@#" + localInAppPriceStringDiamonds2);
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inApp3#@#" + localInAppPriceStringDiamonds3);
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inApp4#@#" + localInAppPriceStringDiamonds4);
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inApp5#@#" + localInAppPriceStringDiamonds5);

            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inAppPiggy#@#" + localInAppPriceStringPiggyBank);
            UnityPlayer.UnitySendMessage("Communication", "SetInAppPrice", "inAppSpecial#@#" + localInAppPriceStringSpecialOffer);
        }catch (Exception ex){
            TryReturnAgain(inventory);
        }

    }
    /**
     * Posts a retry 3000 ms later on the Looper of the calling thread, since a no-argument Handler
     * binds to it. A failing retry lands back here, so attempts repeat every 3 seconds with the
     * same Inventory until one read pass succeeds.
     */
    void TryReturnAgain(final Inventory inventory){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReturnProductDetailsForAllInApps(inventory);
            }
        }, 3000);
    }

    /**
     * Only non-null purchases that pass verifyDeveloperPayload are consumed, and consuming is what
     * leads to the item being granted.
     */
    public void CheckConsumablePurchase(Purchase purchase) {

        if (purchase != null && verifyDeveloperPayload(purchase)) {
            ConsumePurchase(purchase);
        }

    }

    /**
     * Reads the flag from sp, giving false when the key is absent.
     */
    public boolean isAppPremium() {
        return sp.getBoolean(PREMIUM_APP_PREFS_KEY, false);
    }

    /**
     * Consumes an owned purchase asynchronously and then grants the matching reward. The id passed
     * to PurchaseSuccessful reverses StartPurchase's mapping, so pack_diamonds_3 grants
     * "DiamondsInapp3", along with that SKU's static micros and the shared currency.
     */
    public void ConsumePurchase(Purchase purchase) {

        // The spinner stays up across the async consume and is closed in the callback.
        StartPleaseWaitDialog(activityInstance);

        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {


                if (mHelper == null) return;
                if (result == null) return;
                if (purchase == null) return;


                StopPleaseWaittDialog();

                // On failure nothing is granted here and no alert is shown.
                if (result.isSuccess()) {
                    // provision the in-app purchase to the user
                    Log.i(TAG, "Product with SKU = " + purchase.getSku() + " succsessfully consumed");

                    // A SKU outside these eight cases is consumed without granting anything.
                    switch (purchase.getSku()) {
                        case inAppDiamondsPack_0:
                            activityInstance.PurchaseSuccessful("DiamondsInapp0");

                            LogInAppOnAppsFlyer(inAppDiamondsPack_0, currencyForAllInapps, localInAppPriceDiamonds0);

                            break;

                        case inAppDiamondsPack_1:
                            activityInstance.PurchaseSuccessful("DiamondsInapp1");

                            LogInAppOnAppsFlyer(inAppDiamondsPack_1, currencyForAllInapps, localInAppPriceDiamonds1);

                            break;

                        case inAppDiamondsPack_2:
                            activityInstance.PurchaseSuccessful("DiamondsInapp2");

                            LogInAppOnAppsFlyer(inAppDiamondsPack_2, currencyForAllInapps, localInAppPriceDiamonds2);

                            break;

                        case inAppDiamondsPack_3:
                            activityInstance.PurchaseSuccessful("DiamondsInapp3");

                            LogInAppOnAppsFlyer(inAppDiamondsPack_3, currencyForAllInapps, localInAppPriceDiamonds3);

                            break;

                        case inAppDiamondsPack_4:
                            activityInstance.PurchaseSuccessful("DiamondsInapp4");

                            LogInAppOnAppsFlyer(inAppDiamondsPack_4, currencyForAllInapps, localInAppPriceDiamonds4);

                            break;
                        case inAppDiamondsPack_5:
                            activityInstance.PurchaseSuccessful("DiamondsInapp5");

                            LogInAppOnAppsFlyer(inAppDiamondsPack_5, currencyForAllInapps, localInAppPriceDiamonds5);

                            break;

                        case inAppPiggyBank:
                            activityInstance.PurchaseSuccessful("PiggyBank");

                            LogInAppOnAppsFlyer(inAppPiggyBank, currencyForAllInapps, localInAppPricePiggyBank);

                            break;

                        case inAppSpecialOffer:
                            activityInstance.PurchaseSuccessful("SpecialOffer");

                            LogInAppOnAppsFlyer(inAppSpecialOffer, currencyForAllInapps, localInAppPriceSpecialOffer);

                            break;
                    }
                }
            }
        };

        // Clearing the busy flag that ismAsyncInProgress reports lets this consume start while a
        // purchase flow or another consume is still marked as running.
        if (mHelper != null)mHelper.flagEndAsync();
        mHelper.consumeAsync(purchase,
                mConsumeFinishedListener);
    }

    /**
     * Receives the SKU, shared currency code and micro price of each granted purchase.
     */
    void LogInAppOnAppsFlyer(String sku,String currency,long price){

    }

    public String GetActivePrice() {

        switch (purchaseStartedSKU) {
            case inAppDiamondsPack_0:
                return Long.toString(localInAppPriceDiamonds0);
            case inAppDiamondsPack_1:
                return Long.toString(localInAppPriceDiamonds1);
            case inAppDiamondsPack_2:
                return Long.toString(localInAppPriceDiamonds2);
            case inAppDiamondsPack_3:
                return Long.toString(localInAppPriceDiamonds3);
            case inAppDiamondsPack_4:
                return Long.toString(localInAppPriceDiamonds4);
            case inAppDiamondsPack_5:
                return Long.toString(localInAppPriceDiamonds5);
            case inAppPiggyBank:
                return Long.toString(localInAppPricePiggyBank);
            case inAppSpecialOffer:
                return Long.toString(localInAppPriceSpecialOffer);
        }

        // Reached for the initial empty purchaseStartedSKU and for any string that matches no SKU.
        return "0";
    }

    /**
     * Null until ReturnProductDetailsForAllInApps has read the currency.
     */
    public String GetActiveCurrency() {
        return currencyForAllInapps;
    }

    /**
     * Maps the game's product id to a SKU, for example "PiggyBank" to in_app_piggy_bank. An
     * unknown id leaves sku null, which is still stored in purchaseStartedSKU, and is only logged
     * without starting a purchase.
     */
    public void StartPurchase(String inAppID) {

        Log.i("inAppPurchase", "pozvao za " + inAppID);
        String sku = null;
        switch (inAppID) {

            case "DiamondsInapp0":
                sku = inAppDiamondsPack_0;
                break;

            case "DiamondsInapp1":
                sku = inAppDiamondsPack_1;
                break;

            case "DiamondsInapp2":
                sku = inAppDiamondsPack_2;
                break;

            case "DiamondsInapp3":
                sku = inAppDiamondsPack_3;
                break;

            case "DiamondsInapp4":
                sku = inAppDiamondsPack_4;
                break;

            case "DiamondsInapp5":
                sku = inAppDiamondsPack_5;
                break;

            case "PiggyBank":
                sku = inAppPiggyBank;
                break;

            case "SpecialOffer":
                sku = inAppSpecialOffer;
                break;
        }
        purchaseStartedSKU = sku;

        if (sku != null)RequestPurchase(sku);
        else Log.i("inAppPurchase", "Sku for consumable inApp not defined properly");

    }

    public void RequestPurchase(String sku) {

        // A request made while an async operation runs is dropped without feedback; BreakPurchase
        // clears that flag when a flow is abandoned.
        if(mHelper != null && mHelper.ismAsyncInProgress()) return;

        // Setup has not finished or did not succeed, so the player is told to try again later.
        if (mHelper == null || !inAppPossible) {
            ShowErrorAlert(activityInstance, activityInstance.getResources().getString(R.string.please_try_again_later));
            Log.d(TAG, "mHelper was not initialized, canot list product data");
            mozePozivInApp = true;
            return;
        }

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,
                                              Purchase purchase) {

                // Dismissed first so that every outcome below leaves the spinner closed before any
                // alert or before the consume step, which shows it again.
                StopPleaseWaittDialog();

                if (mHelper == null) return;
                if (result == null) {
                    ShowErrorAlert(activityInstance, activityInstance.getResources().getString(R.string.please_try_again_later));
                    return;

                }
                if (result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);

                    ShowErrorAlert(activityInstance, activityInstance.getResources().getString(R.string.please_try_again_later));
                    return;
                }

                if (!verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "Error purchasing: user not uthenticated");
                    ShowErrorAlert(activityInstance, activityInstance.getString(R.string.please_try_again_later));
                    return;
                }

                // The reward is granted only in the consume callback, so a successful purchase
                // earns the item only after its consume succeeds.
                CheckConsumablePurchase(purchase);

            }
        };

        // Shown before launching; it is dismissed by the purchase listener or by BreakPurchase.
        StartPleaseWaitDialog(activityInstance);
        // The empty string is the developer payload passed with the purchase.
        mHelper.launchPurchaseFlow(activityInstance, sku,
                INAPP_PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, "");
    }

    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Forwards an activity result to the helper and returns true only when the helper handled it,
     * so the caller knows whether to process the result itself. It also returns false when the
     * helper was disposed or never created.
     */
    public boolean InAppOnActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);

        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
            return false;
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");

        }
        return true;
    }

    /**
     * Releases the helper; once mHelper is null, billing callbacks return early and
     * RequestPurchase shows the try-again alert. If dispose throws, the exception is ignored and
     * mHelper keeps its value.
     */
    public void InAppOnDestroy() {
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }

            mHelper = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Abandons a purchase from the game side: closes the spinner, shows the try-again alert and
     * clears the busy flag so the next RequestPurchase passes its in-progress check.
     */
    public void BreakPurchase() {
        StopPleaseWaittDialog();
        ShowErrorAlert(activityInstance, activityInstance.getResources().getString(R.string.please_try_again_later));
        if(mHelper != null)mHelper.flagEndAsync();
    }

}
