// Plain stand-in for the Google Mobile Ads SDK's ad request.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        // build
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
