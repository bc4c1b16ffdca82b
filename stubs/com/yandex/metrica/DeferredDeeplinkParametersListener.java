// Stand-in for Yandex Metrica's deferred deep link listener (an analytics service, not rebuilt).
package com.yandex.metrica;

import java.util.Map;

public interface DeferredDeeplinkParametersListener {
    enum Error { UNKNOWN }

    void onParametersLoaded(Map<String, String> parameters);

    void onError(Error error, String referrer);
}
