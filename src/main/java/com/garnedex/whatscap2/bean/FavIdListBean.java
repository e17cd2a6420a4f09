/*
 * Holds a list of favourite ids, which starts empty.
 */
package com.garnedex.whatscap2.bean;

import java.util.ArrayList;
import java.util.List;

public class FavIdListBean {

	public List<Long> id;
	
	public FavIdListBean() {
		id = new ArrayList<Long>();
	}
}
