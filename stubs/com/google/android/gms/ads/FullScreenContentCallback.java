/*
 * A plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this
 * project. There is no ad server: every load fails and no ad is ever shown.
 * The callbacks of a shown full-screen ad; as no ad loads, none of them is ever called.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
