/*
 * A plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this
 * project. There is no ad server: every load fails and no ad is ever shown.
 * LoadAdError is the error every load reports.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
