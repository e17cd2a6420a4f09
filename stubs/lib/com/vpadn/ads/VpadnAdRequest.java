package com.vpadn.ads;

/** Stand-in for the Vpon SDK's VpadnAdRequest (see VpadnBanner). */
public class VpadnAdRequest {
	public enum VpadnErrorCode {
		NO_FILL
	}

	public void setEnableAutoRefresh(boolean enableAutoRefresh) {}
}
