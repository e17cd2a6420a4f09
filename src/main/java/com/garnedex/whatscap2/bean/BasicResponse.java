/*
 * Gson fills these fields straight from the JSON names; only returnStatus can be changed from
 * outside, and everything else is read through getters.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

/**
 * Status part of every server response; the response beans add their own fields beside these.
 * JSON field names (Gson reads them as written here):
 * <pre>
 * returnStatus  string  "OK" on success, anything else (e.g. "FAIL") on failure
 * reason        string  error text shown to the user when returnStatus is not "OK"
 * message       string  success text (e.g. the forgotten-password answer)
 * erCode        int     error code; 404 = no record (social restore)
 * checksum      string  version of the returned data (ad photo list); "OK" on a share that was counted
 * </pre>
 */
public class BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the JSON lacks it, which counts as not "OK".
	 */
	protected String returnStatus;
	protected String reason;
	protected String message;
	/**
	 * Stays 0 when the JSON has no erCode, as Gson leaves missing fields at their default.
	 */
	protected int erCode;
	protected String checksum;

	public String getReturnStatus() {
		return returnStatus;
	}

	public void setReturnStatus(String returnStatus) {
		this.returnStatus = returnStatus;
	}

	public String getReason() {
		return reason;
	}

	public String getMessage() {
		return message;
	}

	public int getErCode() {
		return erCode;
	}

	public String getChecksum() {
		return checksum;
	}
}
