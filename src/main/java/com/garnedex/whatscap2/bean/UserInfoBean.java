package com.garnedex.whatscap2.bean;

import java.io.Serializable;

/**
 * level, totalPublish and totalShare start at 0, and id and name start null.
 */
public class UserInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	
	public String name;
	
	/**rank*/
	public int level = 0;
	
	/** number of publishing*/
	public long totalPublish = 0;
	
	/** number of sharing*/
	public long totalShare = 0;
}
