// Stand-in for Tenjin's deep link callback (an attribution service, not rebuilt).
package com.tenjin.android;

import java.util.Map;

public interface Callback {
    void onSuccess(boolean clickedTenjinLink, boolean isFirstSession, Map<String, String> data);
}
