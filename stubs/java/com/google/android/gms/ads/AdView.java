// Stand-in for the ad network's banner, which can't be had here: a plain coloured box.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private static final int BANNER_COLOR = 0xff3949ab;

	public AdView(Context context) {
		super(context);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(BANNER_COLOR);
	}
}
