/*
 * Adds a free-text query to the photo key for searches. Each constructor passes category, tag and
 * page up, and only the five-argument one passes a tag nature id.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class PhotoSearchKeyBean extends PhotoKeyBean implements Serializable{

	private static final long serialVersionUID = 1L;
	
	// for search
	public String strQuery;

	/**
	 * Leaves strQuery null.
	 */
	public PhotoSearchKeyBean(String strCat, String strTag, Integer page) {
		super(strCat, strTag, null, page);
	}
	
	public PhotoSearchKeyBean(String strCat, String strTag, String strQuery, Integer page) {
		super(strCat, strTag, null, page);
		this.strQuery = strQuery;
	}
	
	public PhotoSearchKeyBean(String strCat, String strTag, String strTagNatureId, String strQuery, Integer page) {
		super(strCat, strTag, strTagNatureId, page);
		this.strQuery = strQuery;
	}
}
