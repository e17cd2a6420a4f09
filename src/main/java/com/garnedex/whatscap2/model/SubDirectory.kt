/*
 * A Directory that holds nested directories read from JSON "items".
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

class SubDirectory : Directory() {

    @SerializedName("items")
    val children: List<Directory> = emptyList()

}
