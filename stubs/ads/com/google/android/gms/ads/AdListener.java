/*
 * Stand-in for the Google Mobile Ads SDK: the callback of an interstitial ad. The stand-in never
 * shows an ad, so it never calls onAdClosed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
