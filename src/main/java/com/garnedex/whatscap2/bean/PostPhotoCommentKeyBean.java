/*
 * Holds the parameters for commenting on photo photoId, where the comment is either text or
 * another photo's id. Each constructor sets one of comment and commentPhotoId and leaves the other
 * null.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class PostPhotoCommentKeyBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public Long photoId;

	public Long commentPhotoId;

	public String tm;

	public String con;

	public String comment;

	public PostPhotoCommentKeyBean(Long photoId, String tm, String con, String comment) {
		this.photoId = photoId;
		this.tm = tm;
		this.con = con;
		this.comment = comment;
	}

	public PostPhotoCommentKeyBean(Long photoId, String tm, String con, Long commentPhotoId) {
		this.photoId = photoId;
		this.tm = tm;
		this.con = con;
		this.commentPhotoId = commentPhotoId;
	}
}
