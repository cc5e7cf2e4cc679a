// Plain stand-in for the Google Mobile Ads SDK's ad listener.
package com.google.android.gms.ads;

public class AdListener {

    // the ad was closed
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
