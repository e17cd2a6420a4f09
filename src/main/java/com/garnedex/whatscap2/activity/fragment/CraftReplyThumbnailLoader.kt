/*
 * Acts as a UI-thread task that shows a reply's attached image in its thumbnail and makes the
 * enclosing card visible.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import android.support.v7.widget.CardView
import android.widget.ImageView
import com.garnedex.whatscap2.model.Comment
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.squareup.picasso.Picasso

internal class CraftReplyThumbnailLoader(
    private val replyObj: Comment,
    private val thumbnail: ImageView
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        val imgUrl =
            if (replyObj.media!!.processStatus == MediaProcessStatus.Processed) {
                replyObj.media!!.normalUrl
            } else {
                replyObj.media!!.rawUrl
            }

        // Passing width 0 and height 400 scales the image to 400 px tall with its proportions
        // kept.
        Picasso.get().load(imgUrl).resize(0, 400).centerInside().into(thumbnail)
        (thumbnail.parent as CardView).visibility = CardView.VISIBLE
    }
}
