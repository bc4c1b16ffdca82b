// Stand-in for the AppsFlyer SDK (an attribution service, not rebuilt). trackEvent logs what it is given.
// validateAndTrackInAppPurchase verifies the purchase's signature (SHA1withRSA over the purchase data) against
// the given base64 public key, as the validation service would, and passes nothing it cannot verify.
package com.appsflyer;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

public class AppsFlyerLib {
    public static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, eventName + " " + eventValues);
    }

    /** No attribution service here: the listener is not kept, and no conversion data is ever sent. */
    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        Log.i(TAG, "registerConversionListener");
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, Map<String, String> additionalParameters) {
        String error = null;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) error = "signature does not verify";
        } catch (Exception e) {
            error = "cannot verify: " + e;
        }
        Log.i(TAG, "validate " + price + " " + currency + ": " + (error == null ? "valid" : error));
        if (validatorListener == null) return;
        if (error == null) validatorListener.onValidateInApp();
        else validatorListener.onValidateInAppFailure(error);
    }
}
