/*
 * Page of comments with paging counters and the raw date of the last item. The constructor zeroes
 * count, page and itemperpage and starts an empty list. getDtLastItemDate parses lastItemDate with
 * sdf, caches the result in dtLastItemDate and returns it; on a parse error it returns null and
 * leaves the cached value untouched.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PhotoCommentListResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = 4396400198364352933L;
	
	public Integer count;
	public Integer page;
	public Integer itemperpage;
	public String lastItemDate;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	public Date dtLastItemDate;
	
	public ArrayList<CommentBean> commentList;
	
	public PhotoCommentListResponse() {
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		count = 0;
		page = 0;
		itemperpage = 0;
		commentList = new ArrayList<CommentBean>();
	}
	
	public Date getDtLastItemDate() {
		try {
			dtLastItemDate = sdf.parse(lastItemDate);
		} catch (ParseException exp) {
			return null;
		}
		return dtLastItemDate;
	}
	
}
