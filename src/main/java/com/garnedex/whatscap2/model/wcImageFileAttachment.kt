/*
 * Makes an image file into a comment attachment, using its name and path.
 */
package com.garnedex.whatscap2.model

class wcImageFileAttachment(private val file: wcImageFile): wcCommentAttachment(file.imgName, file.imgPath)
