// Stand-in for the Vpon SDK's VpadnAdRequest (see VpadnBanner).
package com.vpadn.ads;

public class VpadnAdRequest {
	/**
	 * Empty here; the Vpon SDK's enum lists the reasons a load fails.
	 */
	public enum VpadnErrorCode {
	}

	public void setEnableAutoRefresh(boolean enableAutoRefresh) {}
}
