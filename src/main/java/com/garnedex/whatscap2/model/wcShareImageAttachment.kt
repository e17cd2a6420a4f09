/*
 * Makes shared media into a comment attachment, using its id and normal URL.
 */
package com.garnedex.whatscap2.model

class wcShareImageAttachment(val media: Media): wcCommentAttachment(media.mediaId, media.normalUrl)
