// Stand-in for the Tenjin attribution SDK (an attribution service, not rebuilt). The traceback SDK only probes
// that the class is present and asks an instance for its deep link, which it never answers (no attribution data).
package com.tenjin.android;

public class TenjinSDK {
    private static TenjinSDK instance;

    public void getDeeplink(Callback callback) {
    }
}
