// Stand-in for the MoPub ad SDK: the full-screen interstitial. It shows no ad and calls no
// network; load() reports at once that the ad is loaded, and show() that it was shown.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;
	private boolean ready = false;

	/**
	 * This stub ignores both arguments, while MoPub's uses them to request the ad.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		ready = true;
		if (listener != null) listener.onInterstitialLoaded(this);
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (listener != null) listener.onInterstitialShown(this);
	}
}
