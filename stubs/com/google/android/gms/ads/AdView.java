/*
 * A plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this
 * project. There is no ad server: every load fails and no ad is ever shown.
 * AdView is an empty container: loadAd finds no ad, so it adds nothing and, wrapped around no
 * content, takes no space.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize ad_size;
    private String ad_unit_id;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize ad_size) {
        this.ad_size = ad_size;
    }

    public void setAdUnitId(String ad_unit_id) {
        this.ad_unit_id = ad_unit_id;
    }

    /**
     * There is no ad server, so the load fails and the view stays empty.
     */
    public void loadAd(AdRequest ad_request) {
    }
}
