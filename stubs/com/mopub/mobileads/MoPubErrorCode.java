// Stand-in for the MoPub ad SDK: the error code that a failed interstitial reports. The
// stand-in never fails, so it has no codes.
package com.mopub.mobileads;

/**
 * This stub has no constants, while MoPub's enum has codes such as NO_FILL.
 */
public enum MoPubErrorCode {
}
