// Stand-in for the ad library's AdRequest: ad services are not rebuilt here, so a request
// carries nothing and is never sent.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
