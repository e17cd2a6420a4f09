/*
 * Sorts an image file by its name's extension. It compares the extension without regard to case,
 * mapping jpg and jpeg to one code, and gives -1 for anything else.
 */
package com.garnedex.whatscap2.model

class wcImageFile(val imgName: String, private val imgId: String?, val imgPath: String) {
    val imgExtension: Int

    companion object {
        private val EXT_JPG = 0
        private val EXT_PNG = 1
        val EXT_GIF = 10
        val EXT_WEBP = 11
    }

    init {
        // For "a.JPEG", lastIndexOf returns 1, so the extension starts at 2 and "jpeg" maps to
        // EXT_JPG. A name with no dot is compared as a whole.
        val index = this.imgName.lastIndexOf(".") + 1
        when (this.imgName.substring(index).toLowerCase()) {
            "gif" -> imgExtension = EXT_GIF
            "jpg" -> imgExtension = EXT_JPG
            "png" -> imgExtension = EXT_PNG
            "jpeg" -> imgExtension = EXT_JPG
            "webp" -> imgExtension = EXT_WEBP
            else -> imgExtension = -1
        }
    }
}
