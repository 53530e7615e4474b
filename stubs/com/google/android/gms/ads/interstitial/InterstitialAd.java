/*
 * A plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this
 * project. There is no ad server: every load fails and no ad is ever shown.
 * InterstitialAd.load posts onAdFailedToLoad to the main thread. Since no load succeeds, no
 * InterstitialAd object is ever made; the class keeps the two methods the callers use on one.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    // The SDK's code for "no ad to show" (no fill).
    private static final int ERROR_CODE_NO_FILL = 3;
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show: there is no ad server.", ERROR_DOMAIN));
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
