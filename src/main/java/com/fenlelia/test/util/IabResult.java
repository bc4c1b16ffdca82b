package com.fenlelia.test.util;

/**
 * The outcome of an in-app billing operation: a response code and a message saying what happened.
 * Code 0 is the billing service's OK; any other code is a failure, whether the service or the
 * helper reported it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String getMessage() { return mMessage; }

    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
