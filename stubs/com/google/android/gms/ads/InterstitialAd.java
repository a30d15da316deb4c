// Stand-in for the ad service's full-screen ad: no ad is fetched or shown; a loaded ad closes as
// soon as it is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Set at once here; the library first loads over the network.
        loaded = true;
    }

    /**
     * Whether an ad has been loaded.
     */
    public boolean a() {
        return loaded;
    }

    /**
     * Shows the loaded ad, which closes at once.
     */
    public void b() {
        loaded = false;
        if (adListener != null) {
            adListener.c();
        }
    }
}
