/*
 * Collects image files under a directory name. addToDirectory appends in call order, and getFirst
 * returns the earliest file added, or null while the directory is empty.
 */
package com.garnedex.whatscap2.model

class wcImageDirectory (private val path: String, val name: String) {
    private val directoryImgList = ArrayList<wcImageFile>()

    fun addToDirectory(img: wcImageFile) {
        this.directoryImgList.add(img)
    }

    fun getFirst(): wcImageFile? {
        return if (directoryImgList.isNotEmpty()) {
            directoryImgList[0]
        } else null
    }

    /**
     * Returns the backing list itself, so files added later also show up in it.
     */
    fun extract(): List<wcImageFile> {
        return this.directoryImgList
    }
}
