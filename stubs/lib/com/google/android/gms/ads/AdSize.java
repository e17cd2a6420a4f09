// Stand-in for Google Mobile Ads' AdSize, in dp: the placeholder ad takes the height and spans the
// width it is given.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int height;

	public AdSize(int width, int height) {
		this.height = height;
	}

	int getHeight() {
		return height;
	}
}
