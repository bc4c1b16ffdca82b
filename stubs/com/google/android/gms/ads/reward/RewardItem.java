// Stand-in for Google Mobile Ads' reward item (an ad service, not rebuilt).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
