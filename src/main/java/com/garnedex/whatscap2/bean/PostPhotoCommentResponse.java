/*
 * Gives comment-posting replies their own type, adding no fields to BasicResponse.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class PostPhotoCommentResponse extends BasicResponse implements
		Serializable {

	private static final long serialVersionUID = 3446755116960755604L;
}
