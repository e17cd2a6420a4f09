package com.garnedex.whatscap2.model

/**
 * An image attached to a comment: a local file (wcImageFileAttachment) or an uploaded media
 * (wcShareImageAttachment). path is where the image is shown from.
 */
open class wcCommentAttachment(val name: String, val path: String)
