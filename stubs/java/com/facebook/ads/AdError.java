package com.facebook.ads;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.AdError): the code and
 * message a failed load reports.
 */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
