/*
 * Holds the photo id, the reporter and the reason for a photo report, and the constructor sets all
 * three.
 */
package com.garnedex.whatscap2.bean;

public class ReportPhotoKeyBean {

	public Long lngPhotoId;
	public String strBy;
	public String strReason;

	public ReportPhotoKeyBean(Long lngPhotoId, String strBy, String strReason) {
		this.lngPhotoId = lngPhotoId;
		this.strBy = strBy;
		this.strReason = strReason;
	}
}
