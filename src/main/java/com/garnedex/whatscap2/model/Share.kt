/*
 * Share holds one posted caption with its vote and count fields, flags, status, media list, tag
 * list and user, decoded by Gson from the JSON keys in each SerializedName. It travels as a
 * Parcelable whose constructor reads fields in the exact order writeToParcel writes them: booleans
 * as 1 or 0, status as its ordinal, both lists through readList and writeList, and the user as a
 * nested Parcelable. likeCount, voteScore, isLiked and isDisliked are var so they can change after
 * loading, and because equals and hashCode include them, a changed Share no longer equals or
 * hashes like its earlier copy.
 */
package com.garnedex.whatscap2.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Share(

    @SerializedName(value = "share_id")
    val shareId: Int,

    @SerializedName(value = "caption")
    val caption: String,

    @SerializedName(value = "like_count")
    var likeCount: Int,

    @SerializedName(value = "dislike_count")
    private val dislikeCount: Int,

    @SerializedName(value = "vote_score")
    var voteScore: Int,

    @SerializedName(value = "comment_count")
    val commentCount: Int,

    @SerializedName(value = "share_count")
    private val shareCount: Int,

    @SerializedName(value = "is_adult")
    val isAdult: Boolean,

    @SerializedName(value = "is_liked")
    var isLiked: Boolean,

    @SerializedName(value = "is_disliked")
    var isDisliked: Boolean,

    @SerializedName(value = "status")
    val status: ShareStatus,

    @SerializedName(value = "create_time")
    private val createTime: Int,

    @SerializedName(value = "update_time")
    private val updateTime: Int,

    @SerializedName(value = "media_list")
    val mediaList: List<Media>,

    @SerializedName(value = "tag_list")
    val tagList: List<Tag>,

    @SerializedName(value = "user")
    val user: User

) : Parcelable, Serializable {

    /**
     * Each boolean is true only when the stored int is exactly 1; the class loaders let readList
     * and readParcelable find the element and User classes when rebuilding them.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        ShareStatus.values()[source.readInt()],
        source.readInt(),
        source.readInt(),
        ArrayList<Media>().apply { source.readList(this, Media::class.java.classLoader) },
        ArrayList<Tag>().apply { source.readList(this, Tag::class.java.classLoader) },
        source.readParcelable<User>(User::class.java.classLoader)
    )

    /**
     * Must stay in step with the Parcel constructor, field for field and type for type.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.shareId)
        dest.writeString(this.caption)
        dest.writeInt(this.likeCount)
        dest.writeInt(this.dislikeCount)
        dest.writeInt(this.voteScore)
        dest.writeInt(this.commentCount)
        dest.writeInt(this.shareCount)
        // Parcel has no boolean write used here, so each flag is written as 1 or 0 and read back
        // by comparing with 1.
        dest.writeInt(if (isAdult) 1 else 0)
        dest.writeInt(if (isLiked) 1 else 0)
        dest.writeInt(if (isDisliked) 1 else 0)
        dest.writeInt(this.status.ordinal)
        dest.writeInt(this.createTime)
        dest.writeInt(this.updateTime)
        // writeList writes the element count and then each element, which readList later appends
        // into a fresh ArrayList.
        dest.writeList(this.mediaList)
        dest.writeList(this.tagList)
        // writeParcelable records the object's class name before its fields, which is why the
        // reader passes User's class loader.
        dest.writeParcelable(this.user, flags)
    }

    override fun describeContents() = 0

    /**
     * Lists are compared element by element through List.equals, so the result depends on how
     * Media, Tag and User define equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Share) return false

        if (shareId != other.shareId) return false
        if (caption != other.caption) return false
        if (likeCount != other.likeCount) return false
        if (dislikeCount != other.dislikeCount) return false
        if (voteScore != other.voteScore) return false
        if (commentCount != other.commentCount) return false
        if (shareCount != other.shareCount) return false
        if (isAdult != other.isAdult) return false
        if (isLiked != other.isLiked) return false
        if (isDisliked != other.isDisliked) return false
        if (status != other.status) return false
        if (createTime != other.createTime) return false
        if (updateTime != other.updateTime) return false
        if (mediaList != other.mediaList) return false
        if (tagList != other.tagList) return false
        if (user != other.user) return false

        return true
    }

    /**
     * Starts from shareId itself, then folds in each field with multiplier 31, booleans as 1 or 0,
     * matching the fields equals checks.
     */
    override fun hashCode(): Int {
        var result = shareId
        result = 31 * result + caption.hashCode()
        result = 31 * result + likeCount
        result = 31 * result + dislikeCount
        result = 31 * result + voteScore
        result = 31 * result + commentCount
        result = 31 * result + shareCount
        result = 31 * result + (if (isAdult) 1 else 0)
        result = 31 * result + (if (isLiked) 1 else 0)
        result = 31 * result + (if (isDisliked) 1 else 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + createTime
        result = 31 * result + updateTime
        result = 31 * result + mediaList.hashCode()
        result = 31 * result + tagList.hashCode()
        result = 31 * result + user.hashCode()
        return result
    }

    override fun toString(): String {
        return "Share(shareId=$shareId, caption=$caption, likeCount=$likeCount, dislikeCount=$dislikeCount, voteScore=$voteScore, commentCount=$commentCount, shareCount=$shareCount, isAdult=$isAdult, isLiked=$isLiked, isDisliked=$isDisliked, status=$status, createTime=$createTime, updateTime=$updateTime, mediaList=$mediaList, tagList=$tagList, user=$user)"
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Share> {
            override fun createFromParcel(source: Parcel): Share {
                return Share(source)
            }

            override fun newArray(size: Int): Array<Share?> {
                return arrayOfNulls(size)
            }
        }

    }

}
