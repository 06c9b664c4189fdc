/*
 * Immutable pair of an ad network's numeric error code and message; toString gives "code:
 * message", and TMEInterstitial logs it and passes on getCode.
 */
package com.dramerio.tmelib.internal.advertising;

/**
 * An ad network's error, as code and message.
 */
public class AdvertisingError {
    private final int mCode;
    private final String mMessage;

    public AdvertisingError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mCode + ": " + mMessage;
    }
}
