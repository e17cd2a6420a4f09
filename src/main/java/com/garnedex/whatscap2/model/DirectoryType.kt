/*
 * Lists directory kinds as Gson reads them from lowercase JSON strings. Unknown is also
 * Directory's default type.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class DirectoryType {
    @SerializedName("subdirectory")
    SubDirectory,
    @SerializedName("tag")
    Tag,
    @SerializedName("unknown")
    Unknown,
}
