/*
 * Carries a list of tags and a count, starting as an empty list and zero, so readers see an empty
 * list rather than null until it is filled.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TagListResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<TagBean> tagList;

	public Integer count;

	public TagListResponse() {
		tagList = new ArrayList<TagBean>();
		this.count = 0;
	}
}
