// Stand-in for the Google ads SDK: kpo only declares a field of this type. It shows no ad.
package com.google.ads;

/**
 * This stub is empty, while the SDK's class has load and show methods.
 */
public class InterstitialAd {
}
