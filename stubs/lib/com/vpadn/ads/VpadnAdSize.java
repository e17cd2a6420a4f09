package com.vpadn.ads;

/** Stand-in for the Vpon SDK's VpadnAdSize (see VpadnBanner). */
public final class VpadnAdSize {
	public static final VpadnAdSize SMART_BANNER = new VpadnAdSize();

	private VpadnAdSize() {}
}
