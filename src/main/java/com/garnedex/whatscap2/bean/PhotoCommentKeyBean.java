/*
 * Key for a page of a photo's comments, made of a photo id and a page number.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class PhotoCommentKeyBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public long photoId;
	public Integer page;
}
