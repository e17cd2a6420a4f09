/*
 * Photo key extended with a list of photo ids. The three-argument constructor passes a null tag
 * nature id and starts an empty id list; the other two keep the caller's list itself, so later
 * changes to that list show through.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoFavKeyBean extends PhotoKeyBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public List<Long> lngPhotoIds;

	public PhotoFavKeyBean(String strCat, String strTag, Integer page) {
		super(strCat, strTag, null, page);
		this.lngPhotoIds = new ArrayList<Long>();
	}
	public PhotoFavKeyBean(String strCat, String strTag, String strTagNatureId, List<Long> lngPhotoIds, Integer page) {
		super(strCat, strTag, strTagNatureId, page);
		this.lngPhotoIds = lngPhotoIds;
	}
	
	public PhotoFavKeyBean(String strCat, String strTag, ArrayList<Long> lngPhotoIds, Integer page) {
		super(strCat, strTag, null, page);
		this.lngPhotoIds = lngPhotoIds;
	}

}
