package com.fenlelia.test.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the billing service found: the listing of each product asked about and the
 * purchases the user owns, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Returns the listing of the given product, or null if the service did not describe it. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** Returns the user's verified purchase of the given product, or null if none is owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.mSku, d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
