// Stand-in for Chartboost's error types (an ad service, not rebuilt).
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError { NO_AD_FOUND }

    public enum CBClickError { INTERNAL }
}
