/*
 * Carries the version name and code, a minimum working version code, a url and two messages. The
 * constructor sets every string to empty and every number to 0, so no field starts null.
 */
package com.garnedex.whatscap2.bean.app;

import com.garnedex.whatscap2.bean.BasicResponse;

public class VersionResponse  extends BasicResponse{
	private static final long serialVersionUID = 1L;

	public String vername;

	public int code;

	public int minworkedversioncode;

	public String url;

	public String updatemsg;

	public String updateorexitmsg;

	public VersionResponse() {
		this.vername = "";
		this.code = 0;
		this.minworkedversioncode = 0;
		this.url = "";
		this.updatemsg = "";
		this.updateorexitmsg = "";
	}
}
