/*
 * Photo with tags, counters and captions. The tag list starts empty, and comments and point are
 * set to 0; the other long fields also default to 0 as Java primitives.
 */
package com.garnedex.whatscap2.bean;

import java.util.ArrayList;

public class PhotoBean extends _AbstractPhotoBean {

	private static final long serialVersionUID = 1L;
	public ArrayList<TagBean> tagList;

	public long comments;
	public long point;
	public long like;
	public long originalPhotoId;

	public long totalPublish;
	public String captionTop;
	public String captionBottom;
	public String creationName;

	public PhotoBean() {
		tagList = new ArrayList<TagBean>();
		comments = 0l;
		point = 0l;
	}
}
