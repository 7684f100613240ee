// Stand-in for the AdMob ad service's banner view, which is not rebuilt here:
// it is an empty View that the layout can hold, and it loads no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
