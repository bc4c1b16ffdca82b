package com.dralatec.traceback;

/**
 * The kinds of ads, advertiser ids and creatives. Each value is sent in event data as its int code
 * ({@link AdType#getValue()} and the like), its position in the enum.
 */
public class Advertising {

    public enum AdType {
        INTERSTITIAL,
        REWARDED_VIDEO,
        BANNER,
        NATIVE,
        NATIVE_HTML,
        APP_WALL,
        OFFER_WALL,
        EXTERNAL;

        public int getValue() {
            return ordinal();
        }

        /**
         * @return the ad type of the code, or {@code null} for an unknown code
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME,
        DOMAIN,
        AMAZON_ID,
        APP_NAME;

        public int getValue() {
            return ordinal();
        }
    }

    public enum CreativeType {
        ;

        public int getValue() {
            return ordinal();
        }
    }
}
