/*
 * Account linkage reply; isNewUser starts false and publisherLinked starts true until the response
 * sets them.
 */
package com.garnedex.whatscap2.bean;

public class LinkageStatusResponse extends BasicResponse {
	private static final long serialVersionUID = -3721565594991256929L;
	
	public String type;
	public String connectionid;
	public String name;
	public String img;
	public Boolean isNewUser = false;
	public Boolean publisherLinked = true;
	public String rpuserid;
}
