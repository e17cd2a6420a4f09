/*
 * Describes a subcategory with an optional custom layout, where isCustomLayout starts false and
 * customLayout null.
 */
package com.garnedex.whatscap2.bean;

public class SubCategoryBean extends _AbstractProiIdNameBean {
	private static final long serialVersionUID = 1L;

	public boolean isCustomLayout;

	public CategoryCustomLayoutBean customLayout;

	public SubCategoryBean() {
		isCustomLayout = false;
	}
}
