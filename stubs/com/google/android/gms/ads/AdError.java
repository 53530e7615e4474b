/*
 * A plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this
 * project. There is no ad server: every load fails and no ad is ever shown.
 * AdError carries the failure's code, message and domain.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }
}
