package com.fenlelia.test.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, as the billing service describes it in one entry of getSkuDetails'
 * DETAILS_LIST: a JSON object with the product id and its price.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
        mPriceAmountMicros = o.getLong("price_amount_micros");
        mPriceCurrencyCode = o.getString("price_currency_code");
    }

    /** The formatted price, with its currency sign, as the store shows it. */
    public String getPrice() { return mPrice; }
    /** The price in millionths of a currency unit. */
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    /** The ISO 4217 code of the price's currency. */
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
