// Plain stand-in for the Google Mobile Ads SDK's ad sizes.
package com.google.android.gms.ads;

public class AdSize {

    // the banner size
    public static final AdSize a = new AdSize();
}
