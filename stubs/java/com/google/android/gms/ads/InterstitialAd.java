// Plain stand-in for the Google Mobile Ads SDK's interstitial: a load counts as loaded, and
// showing it reports it closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Counts as loaded at once, with no network or callback, unlike the SDK.
        loaded = true;
    }

    // isLoaded
    public boolean a() {
        return loaded;
    }

    // show
    public void b() {
        listener.a();
    }
}
