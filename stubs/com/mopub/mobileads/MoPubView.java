// Stand-in for the MoPub ad SDK: the banner view. It shows no ad and calls no network.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

public class MoPubView extends View {
	public MoPubView(Context context) {
		super(context);
	}

	/**
	 * This stub ignores the id, which MoPub's view keeps for its ad requests.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
	}
}
