// Stand-in for the ad service's request: no ad service is rebuilt here.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        /**
         * Builds a request.
         */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
