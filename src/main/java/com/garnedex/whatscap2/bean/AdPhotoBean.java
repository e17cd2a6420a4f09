/*
 * Ad photo with share settings; shareMode starts at 0 and the rest start unset.
 */
package com.garnedex.whatscap2.bean;

public class AdPhotoBean extends _AbstractPhotoBean {
	public Integer shareMode = 0;
	public String shareWords = null;
	public Boolean showShareBar;
	public String url;
	public Boolean showSCShareBar;
}
