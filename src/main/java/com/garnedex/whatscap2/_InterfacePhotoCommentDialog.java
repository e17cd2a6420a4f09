/*
 * The photo is identified by its id alone.
 */
package com.garnedex.whatscap2;

/**
 * Shows Widget.CommentDialog for a photo.
 */
public interface _InterfacePhotoCommentDialog {
	public void showCommentDialog(long photoId);
}
