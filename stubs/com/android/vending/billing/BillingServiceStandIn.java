// Stand-in for Google Play's billing service (a host service, not rebuilt): the service's side of
// IInAppBillingService, version 3, for one-time ("inapp") products. It answers unpaid: it knows the products of
// catalogue.json (kept beside it), owns no purchase, refuses every buy request with a non-OK response code
// (no payment is taken here) and consumes nothing, as it owns nothing. Under Robolectric a test binds it to the
// app for Play's bind intent; on a device the app binds to Play's service itself.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Product id -> its details, as the service describes them (JSON)
    private final Map<String, String> catalogue = new LinkedHashMap<>();

    public BillingServiceStandIn() {
        try (InputStream in = BillingServiceStandIn.class.getResourceAsStream("catalogue.json")) {
            if (in == null) throw new IllegalStateException("catalogue.json is not on the class path");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONArray products = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                product.put("type", ITEM_TYPE_INAPP);
                catalogue.put(product.getString("productId"), product.toString());
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalogue.json cannot be read", e);
        }
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion == API_VERSION && ITEM_TYPE_INAPP.equals(type);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** Details of each asked-for product that the catalogue knows; unknown ones are left out, as Play does. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!supported(apiVersion, type)) return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle b = response(BILLING_RESPONSE_RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** Unpaid: no payment can be taken, so every buy request is refused. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!supported(apiVersion, type)) return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return response(BILLING_RESPONSE_RESULT_ERROR);
    }

    /** The owned purchases: none, as nothing was ever paid for. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supported(apiVersion, type)) return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        Bundle b = response(BILLING_RESPONSE_RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    /** Owning no purchase, it has nothing to consume. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion != API_VERSION) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
