// Stand-in for com.facebook.ads.AdError of the Facebook Audience Network SDK 4.x, which is not served here.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    /**
     * Not in the SDK: a test sets it to make every load of these stand-ins report NO_FILL. Nothing in
     * the app sets it.
     */
    public static boolean noFill = false;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
