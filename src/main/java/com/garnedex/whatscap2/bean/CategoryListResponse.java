/*
 * Response listing categories; the list starts empty and count starts at 0 until they are filled.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryListResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public ArrayList<CategoryBean> categoryList;
	public Integer count = 0;
	
	public CategoryListResponse() {
		categoryList = new ArrayList<CategoryBean>();
	}
}
