/*
 * Comment on a photo, holding its author, text and raw add date. getDtAddDate parses addDate with
 * sdf, stores the result in dtAddDate and returns it; when the text does not match the pattern it
 * returns null and leaves any earlier dtAddDate in place.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommentBean implements Serializable {
	private static final long serialVersionUID = 1916427747933420214L;
	
	public String commentId;
	public String userId;
	public String userDisplayName;
	public String userImageUri;
	public String addDate;
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	public Date dtAddDate;
	public String message;
	public PhotoBean photo;
	public long photoid;
	
	public CommentBean() {
		// The pattern's Z reads the offset from the text, so this zone matters mainly when sdf
		// formats dates for output.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	}
	
	public Date getDtAddDate() {
		try {
			dtAddDate = sdf.parse(addDate);
		} catch (ParseException exp) {
			return null;
		}
		return dtAddDate;
	}
	
}
