package com.supersonic.mediationsdk.logger;

/*
 * Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk.logger.SupersonicError):
 * the code and message of a failed init, load or show.
 */
public class SupersonicError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public SupersonicError(int errorCode, String errorMessage) {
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
