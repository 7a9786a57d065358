// Stand-in for the ad library's banner: an empty view, so a layout can hold it. No ad server
// exists here, so a request loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here, so nothing is requested or drawn; the real banner requests an ad and shows it
	 * when one arrives.
	 */
	public void loadAd(AdRequest request) {
	}
}
