/*
 * Carries a list of tag natures that starts as an empty ArrayList, with a count that is a
 * primitive int starting at zero and so is never null.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TagNatureListResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<TagNatureBean> natureList;
	
	public int count;
	
	public TagNatureListResponse(){
		natureList = new ArrayList<TagNatureBean>();
		count = 0;
	}
}
