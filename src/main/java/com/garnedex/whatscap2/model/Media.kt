/*
 * Media describes one image or video item, filled by Gson from the JSON keys named in each
 * SerializedName and passed between Android components as a Parcelable or Serializable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and enums travel as
 * ordinals, so writer and reader must share the same constant order. isNeedTrimHeight,
 * heightForTrim and getHeightFitWidth together turn the stored width and height into a display
 * height that caps very tall media at a square.
 */
package com.garnedex.whatscap2.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Media(

    @SerializedName("media_id")
    val mediaId: String,

    @SerializedName("type")
    val type: MediaType,

    @SerializedName("file_ext")
    val fileExt: MediaFileExt,

    @SerializedName("width")
    private val width: Int,

    @SerializedName("height")
    private val height: Int,

    @SerializedName("file_size")
    private val fileSize: Long,

    @SerializedName("status")
    private val status: MediaStatus,

    @SerializedName("process_status")
    val processStatus: MediaProcessStatus,

    @SerializedName("raw_url")
    val rawUrl: String,

    @SerializedName("big_url")
    val bigUrl: String,

    @SerializedName("normal_url")
    val normalUrl: String,

    @SerializedName("small_url")
    private val smallUrl: String?,

    @SerializedName("video_url")
    val videoUrl: String?,

    @SerializedName("dominant_start")
    private val dominantStart: String?,

    @SerializedName("dominant_end")
    private val dominantEnd: String?,

    @SerializedName("placeholder")
    val placeholder: String?

) : Parcelable, Serializable {

    /**
     * Not parceled, and not part of equals or hashCode, so an unparceled copy always starts at
     * false; setting it true turns off the height trim.
     */
    var isForceShowMore = false

    /**
     * An ordinal outside the enum's range makes values()[...] throw ArrayIndexOutOfBoundsException
     * instead of producing a Media.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        MediaType.values()[source.readInt()],
        MediaFileExt.values()[source.readInt()],
        source.readInt(),
        source.readInt(),
        source.readLong(),
        MediaStatus.values()[source.readInt()],
        MediaProcessStatus.values()[source.readInt()],
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    /**
     * The order here is the contract for the Parcel constructor; moving, adding or removing one
     * write without the matching read shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.mediaId)
        dest.writeInt(this.type.ordinal)
        dest.writeInt(this.fileExt.ordinal)
        dest.writeInt(this.width)
        dest.writeInt(this.height)
        dest.writeLong(this.fileSize)
        dest.writeInt(this.status.ordinal)
        dest.writeInt(this.processStatus.ordinal)
        dest.writeString(this.rawUrl)
        dest.writeString(this.bigUrl)
        dest.writeString(this.normalUrl)
        dest.writeString(this.smallUrl)
        dest.writeString(this.videoUrl)
        dest.writeString(this.dominantStart)
        dest.writeString(this.dominantEnd)
        dest.writeString(this.placeholder)
    }

    /**
     * Zero tells Android the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Determine whether this media needs to trim height
     */
    fun isNeedTrimHeight(): Boolean = !isForceShowMore && width.toDouble() / height <= .5

    /**
     * Height of the media when trimmed: a square of its width
     */
    fun heightForTrim() = width

    /**
     * Scales the display height to a target width; for example, 400x1000 has ratio 0.4, is
     * trimmed, and at width 200 gives 200*400/400 = 200, while 400x600 is not trimmed and gives
     * 200*600/400 = 300.
     */
    fun getHeightFitWidth(width: Float): Float {
        // Without this guard the float division below would yield Infinity or NaN instead of a
        // usable height.
        if (this.width == 0) {
            return 0f
        }
        // When trimmed, heightForTrim equals this.width, so the result equals the requested width,
        // giving a square.
        return width * (if (isNeedTrimHeight()) this.heightForTrim() else this.height) / this.width
    }

    /**
     * Compares every constructor field, private ones included, but ignores isForceShowMore.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Media) return false

        if (mediaId != other.mediaId) return false
        if (type != other.type) return false
        if (fileExt != other.fileExt) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (fileSize != other.fileSize) return false
        if (status != other.status) return false
        if (processStatus != other.processStatus) return false
        if (rawUrl != other.rawUrl) return false
        if (bigUrl != other.bigUrl) return false
        if (normalUrl != other.normalUrl) return false
        if (smallUrl != other.smallUrl) return false
        if (videoUrl != other.videoUrl) return false
        if (dominantStart != other.dominantStart) return false
        if (dominantEnd != other.dominantEnd) return false
        if (placeholder != other.placeholder) return false

        return true
    }

    /**
     * Mixes the same fields as equals with multiplier 31, counting a null string as 0, so equal
     * objects hash alike.
     */
    override fun hashCode(): Int {
        var result = mediaId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + fileExt.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + processStatus.hashCode()
        result = 31 * result + rawUrl.hashCode()
        result = 31 * result + bigUrl.hashCode()
        result = 31 * result + normalUrl.hashCode()
        result = 31 * result + (smallUrl?.hashCode() ?: 0)
        result = 31 * result + (videoUrl?.hashCode() ?: 0)
        result = 31 * result + (dominantStart?.hashCode() ?: 0)
        result = 31 * result + (dominantEnd?.hashCode() ?: 0)
        result = 31 * result + (placeholder?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Media(mediaId=$mediaId, type=$type, fileExt=$fileExt, width=$width, height=$height, fileSize=$fileSize, status=$status, processStatus=$processStatus, rawUrl=$rawUrl, bigUrl=$bigUrl, normalUrl=$normalUrl, smallUrl=$smallUrl, videoUrl=$videoUrl, dominantStart=$dominantStart, dominantEnd=$dominantEnd, placeholder=$placeholder)"
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Media> {
            override fun createFromParcel(source: Parcel): Media {
                return Media(source)
            }

            // Returns an array of nulls that the framework fills in when it reads a parcelled
            // array.
            override fun newArray(size: Int): Array<Media?> {
                return arrayOfNulls(size)
            }
        }
    }

}
