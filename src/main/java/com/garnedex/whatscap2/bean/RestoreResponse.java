/*
 * Carries two text fields, data and recaptionData, that start empty rather than null.
 */
package com.garnedex.whatscap2.bean;

public class RestoreResponse extends BasicResponse {
	public String data;
	public String recaptionData;

	public RestoreResponse(){
		data = "";
		recaptionData = "";
	}
}
