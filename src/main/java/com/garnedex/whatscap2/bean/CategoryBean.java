/*
 * Category with its subcategories and an optional custom layout; the subcategory list starts empty
 * and isCustomLayout starts false.
 */
package com.garnedex.whatscap2.bean;

import java.util.ArrayList;

public class CategoryBean extends _AbstractProiIdNameBean {
	private static final long serialVersionUID = 1L;
	
	public ArrayList<SubCategoryBean> subcatList;
	public CategoryCustomLayoutBean customLayout;
	public boolean isCustomLayout = false;
	
	public CategoryBean() {
		subcatList = new ArrayList<SubCategoryBean>();
	}
}
