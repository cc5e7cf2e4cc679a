// Plain stand-in for the Google Mobile Ads SDK's banner view: there are no ads here, so every
// load is reported to the listener as failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener = new AdListener();

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails at once, inside loadAd, where the SDK reports later.
        listener.onAdFailedToLoad(3);
    }

    // resume
    public void a() {
    }

    // pause
    public void b() {
    }

    // destroy
    public void c() {
    }
}
