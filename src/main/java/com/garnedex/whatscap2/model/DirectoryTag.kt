/*
 * A Directory whose JSON "object" key holds the Tag it points to.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

class DirectoryTag() : Directory() {
    @SerializedName("object")
    var item: Tag? = null
        private set
}
