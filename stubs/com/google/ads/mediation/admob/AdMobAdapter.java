/*
 * A plain stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob), written for
 * this project. There is no ad server: every load fails. The class only serves as the key under
 * which AdRequest.Builder.addNetworkExtrasBundle keeps the "npa" extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
