/*
 * Plain public fields for Gson and Java serialization, plus one derived getter that turns the
 * addDate text into a Date on each call.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fields shared by PhotoBean and AdPhotoBean. JSON fields:
 * <pre>
 * photoid          long    photo id
 * imageHDUri       string  image URL
 * imageRatio       float   width / height, above 0
 * caption          string
 * addDate          string  yyyy-MM-dd'T'HH:mm:ss.SSSZ, e.g. 2015-03-01T12:00:00.000+0800
 * totalShare       long    share count
 * userDisplayName  string  uploader's name
 * userId           string  uploader's id
 * </pre>
 */
public abstract class _AbstractPhotoBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public long photoid;
	public String imageHDUri;
	public float imageRatio;
	public String caption;
	public String addDate;
	public long totalShare;
	public String userDisplayName;
	public String userId;

	/**
	 * addDate parsed as in CommentBean (offset in the text, GMT+8 for formatting); null when it
	 * is missing or does not match.
	 */
	public Date getDtAddDate() {
		if (addDate == null)
			return null;
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe and must not
		// be shared between callers.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		try {
			// e.g. "2015-03-01T12:00:00.000+0800" gives the instant 04:00 UTC; parse reads from
			// the start and ignores any text after a match.
			return sdf.parse(addDate);
		} catch (ParseException exp) {
			return null;
		}
	}
}
