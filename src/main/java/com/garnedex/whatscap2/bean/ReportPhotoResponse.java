/*
 * Gives photo-report replies their own type, with no fields beyond BasicResponse.
 */
package com.garnedex.whatscap2.bean;

public class ReportPhotoResponse extends BasicResponse {

	public ReportPhotoResponse() {

	}
}
