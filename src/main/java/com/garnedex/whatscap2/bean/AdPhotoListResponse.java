/*
 * Response holding ad photos; count starts at 0 and the list starts empty rather than null, so it
 * can be iterated at once.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class AdPhotoListResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public Integer count = 0;
	
	public ArrayList<AdPhotoBean> adPhotoList;
	
	public AdPhotoListResponse() {
		adPhotoList = new ArrayList<AdPhotoBean>();
	}
}
