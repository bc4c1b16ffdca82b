package com.fenlelia.test.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service (in-app billing interface, version 3) for one-time
 * products. The service is reached by binding to it; every call to it runs on a background
 * thread, and each listener is called back on the UI thread.
 *
 * One operation runs at a time: an operation asked for while another is in progress is refused
 * with a failed result. An operation ends when its listener is called back, or, for a purchase,
 * when its result reaches {@link #handleActivityResult}; {@link #flagEndAsync()} ends it early.
 *
 * A purchase is accepted only when the signature of its purchase data verifies against the
 * public key the helper was given.
 */
public class IabHelper {
    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own failures
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1005;
    static final int IABHELPER_MISSING_TOKEN = -1006;
    static final int IABHELPER_OPERATION_REFUSED = -1007;

    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    // getSkuDetails answers for at most this many products a call
    static final int SKU_DETAILS_BATCH = 20;

    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    Context mContext;
    String mSignatureBase64;
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mDisposed = false;

    // The operation in progress, or null; read and written on the UI thread only
    String mAsyncOperation = null;

    // The purchase whose result handleActivityResult awaits
    int mRequestCode = -1;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * base64PublicKey is the app's public key (X.509, base64) that purchases are verified against.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it sells in-app products. The listener learns
     * the outcome on the UI thread; if no billing service can be bound, the result is a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (mDisposed) return;
                final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                runInBackground(new Runnable() {
                    public void run() {
                        IabResult result;
                        try {
                            int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                            if (response == BILLING_RESPONSE_RESULT_OK) {
                                mService = service;
                                result = new IabResult(response, "Setup successful.");
                            } else {
                                result = new IabResult(response, "In-app billing is not supported.");
                            }
                        } catch (RemoteException e) {
                            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                        }
                        deliverSetup(listener, result);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            mServiceConn = null;
            deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the billing service; a disposed helper calls back no listener. */
    public void dispose() {
        mDisposed = true;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Whether an operation is in progress. */
    public boolean ismAsyncInProgress() {
        return mAsyncOperation != null;
    }

    /** Ends the operation in progress, if any, so that another may start. */
    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    /**
     * Reads the user's purchases and, if querySkuDetails, the listings of moreSkus and of the owned
     * products. Purchases whose signature does not verify are left out of the inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final IInAppBillingService service = startOperation("refresh inventory");
        if (service == null) {
            deliverInventory(listener, refusal("refresh inventory"), null);
            return;
        }
        runInBackground(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = loadPurchases(service, inv);
                    if (result.isSuccess() && querySkuDetails) {
                        List<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
                        if (moreSkus != null) {
                            for (String sku : moreSkus) {
                                if (!skus.contains(sku)) skus.add(sku);
                            }
                        }
                        result = loadSkuDetails(service, inv, skus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                deliverInventory(listener, result, result.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * Asks the billing service to buy sku and starts its purchase screen from act; the result comes
     * back to act's onActivityResult with requestCode and is to be passed to
     * {@link #handleActivityResult}. If the service refuses, the listener gets the failure.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        final IInAppBillingService service = startOperation("launchPurchaseFlow");
        if (service == null) {
            deliverPurchase(listener, refusal("launchPurchaseFlow"));
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        runInBackground(new Runnable() {
            public void run() {
                final Bundle buyIntentBundle;
                try {
                    buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                } catch (RemoteException e) {
                    endPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."));
                    return;
                }
                int response = getResponseCode(buyIntentBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    Log.w(TAG, "Unable to buy item, response " + response);
                    endPurchase(new IabResult(response, "Unable to buy item."));
                    return;
                }
                final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mUiHandler.post(new Runnable() {
                    public void run() {
                        if (mDisposed) return;
                        try {
                            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException | RuntimeException e) {
                            flagEndAsync();
                            callPurchaseListener(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the result of the purchase screen started by {@link #launchPurchaseFlow}. Returns false
     * if requestCode is not that purchase's; otherwise ends the purchase and tells its listener,
     * which receives the purchase only if its signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) return false;
        flagEndAsync();

        if (data == null) {
            callPurchaseListener(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                callPurchaseListener(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing from purchase result."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                Log.w(TAG, "Purchase signature verification failed");
                callPurchaseListener(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                callPurchaseListener(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            callPurchaseListener(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            callPurchaseListener(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callPurchaseListener(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            callPurchaseListener(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes an owned purchase, so that its product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = startOperation("consume");
        if (service == null) {
            deliverConsume(listener, purchase, refusal("consume"));
            return;
        }
        runInBackground(new Runnable() {
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Consumed " + purchase.getSku() + ".")
                                : new IabResult(response, "Error consuming " + purchase.getSku() + ".");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
                    }
                }
                deliverConsume(listener, purchase, result);
            }
        });
    }

    // Reads the owned purchases, page by page, keeping those whose signature verifies.
    IabResult loadPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while querying owned items.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(dataList.get(i)));
                } else {
                    Log.w(TAG, "Owned purchase left out: its signature does not verify");
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // Reads the listings of skus, in batches the service accepts.
    IabResult loadSkuDetails(IInAppBillingService service, Inventory inv, List<String> skus) throws RemoteException, JSONException {
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (list == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while querying prices of items.");
            }
            for (String json : list) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Whether signature (base64) is a SHA1withRSA signature of purchaseData by the holder of the
     * app's public key. Anything that cannot be checked does not verify.
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature cannot be verified: " + e);
            return false;
        }
    }

    // The service puts its response code in a bundle as an Integer (some versions as a Long);
    // a bundle without one means OK.
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) (long) (Long) o;
        return IABHELPER_BAD_RESPONSE;
    }

    // Starts an operation on the UI thread: returns the service to use, or null if the operation is
    // refused because setup has not succeeded, the helper is disposed, or another one is in progress.
    IInAppBillingService startOperation(String operation) {
        if (mDisposed || mService == null || mAsyncOperation != null) {
            Log.w(TAG, "Cannot start " + operation + (mAsyncOperation != null ? " while " + mAsyncOperation + " is in progress" : ": billing is not set up"));
            return null;
        }
        mAsyncOperation = operation;
        return mService;
    }

    IabResult refusal(String operation) {
        return new IabResult(IABHELPER_OPERATION_REFUSED, "Cannot start " + operation
                + (mAsyncOperation != null ? " while " + mAsyncOperation + " is in progress." : ": billing is not set up."));
    }

    void runInBackground(Runnable r) {
        new Thread(r, TAG).start();
    }

    void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        mUiHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                listener.onIabSetupFinished(result);
            }
        });
    }

    void deliverInventory(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
        mUiHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                // A refusal leaves the operation in progress running.
                if (result.mResponse != IABHELPER_OPERATION_REFUSED) flagEndAsync();
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    void deliverConsume(final OnConsumeFinishedListener listener, final Purchase purchase, final IabResult result) {
        mUiHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                if (result.mResponse != IABHELPER_OPERATION_REFUSED) flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    void deliverPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result) {
        mUiHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    // Ends a purchase that failed before its screen was shown.
    void endPurchase(final IabResult result) {
        mUiHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                flagEndAsync();
                callPurchaseListener(result, null);
            }
        });
    }

    void callPurchaseListener(IabResult result, Purchase purchase) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mRequestCode = -1;
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
    }
}
