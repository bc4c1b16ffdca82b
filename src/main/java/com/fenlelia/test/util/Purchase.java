package com.fenlelia.test.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the billing service reports, built from its purchase data (a JSON object). IabHelper
 * builds one only after the data's signature has verified against the app's public key.
 */
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }

    /** The token the billing service gave this purchase; consuming the purchase names it. */
    String getToken() { return mToken; }
}
