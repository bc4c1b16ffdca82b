// Stand-in for the Yandex Metrica analytics SDK (an analytics service, not rebuilt). The traceback SDK only probes
// that the class is present and asks for deferred deep link parameters, which it never answers (no attribution data).
package com.yandex.metrica;

public class YandexMetrica {
    public static void requestDeferredDeeplinkParameters(DeferredDeeplinkParametersListener listener) {
    }
}
