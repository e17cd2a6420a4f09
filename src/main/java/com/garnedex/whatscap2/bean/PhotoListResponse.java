/*
 * Carries one page of photos with its count, page and items-per-page, all starting at zero, plus
 * the last item's date as text.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PhotoListResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public String lastItemDate;
	public Date dtLastItemDate;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public Integer count;
	public Integer page;
	public Integer itemperpage;

	public ArrayList<PhotoBean> photoList;
	
	public PhotoListResponse(){
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		photoList = new ArrayList<PhotoBean>();
		this.count = 0;
		this.page = 0;
		this.itemperpage = 0;
	}

	/**
	 * Parses lastItemDate with sdf and caches the result in dtLastItemDate. On a ParseException it
	 * returns null and leaves the cached field as it was.
	 */
	public Date getDtLastItemDate() {
		Date d = null;
		try {
			dtLastItemDate = sdf.parse(lastItemDate);
			d = dtLastItemDate;
		} catch (ParseException e) {
		}
		return d;
	}
}
