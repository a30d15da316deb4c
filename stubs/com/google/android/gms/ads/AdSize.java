// Stand-in for the ad service's banner size: no ad service is rebuilt here.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * The banner size that MainActivity gives its AdView.
     */
    public static final AdSize a = new AdSize();
}
