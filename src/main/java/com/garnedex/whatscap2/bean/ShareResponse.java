/*
 * Carries a share url, which starts as an empty string rather than null.
 */
package com.garnedex.whatscap2.bean;

public class ShareResponse extends BasicResponse {
	public String url;

	public ShareResponse() {
		url = "";
	}
}
