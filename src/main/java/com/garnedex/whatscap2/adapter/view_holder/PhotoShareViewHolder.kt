/*
 * Binds a share's first photo into a WcImageView inside the row layout that BaseShareViewHolder
 * provides. The share and the adapter's row object decide blur and spoiler state. A processing
 * state shows until the media is processed, and both the image and the comment button open the
 * detail screen.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.adapter.ShareListAdapter
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.WcImageView

import org.jetbrains.anko.sdk25.coroutines.onClick

class PhotoShareViewHolder (parent: ViewGroup, val callback: ShareItemListener?, viewType:Int) : BaseShareViewHolder(parent, R.layout.share_photo_item, viewType,callback) {

    val wcImageView: WcImageView

    init {
        wcImageView = itemView.findViewById(R.id.wcImageView) as WcImageView
    }




    /**
     * Throws NullPointerException if the image view returns no bitmap.
     */
    fun requestBitmap(): Bitmap {
        return wcImageView.requestBitmap()!!
    }

    override fun bindMedia(share: Share, shareObj: ShareListAdapter.ShareListObject.ShareObject) {
        // Assumes mediaList is not empty; index 0 of an empty list throws.
        val media = share.mediaList[0]
        wcImageView.setMedia(media)

        if (share.isAdult){
            // If the row object is marked isSpoilered, the image is unblurred. Otherwise the
            // spoiler overlay stays, and a tap on it is forwarded to the constructor callback with
            // the current position.
            if (shareObj.isSpoilered) {
                wcImageView.deBlur()

            }else{
                wcImageView.setIsSpoiler(object : WcImageView.SpoilerOverlayListener{
                    override fun onSpoilerClick() {
                        callback?.onInvokeSpoilered(adapterPosition)
                    }
                })
            }
        }else {
            wcImageView.deBlur()
        }
        wcImageView.setIsProcessing(media.processStatus != MediaProcessStatus.Processed)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A per-share name, such as detailTransaction#42 for shareId 42, lets a shared-element
            // transition match this image on API 21 and above.
            wcImageView.transitionName = "detailTransaction#${share.shareId}"
        }

        // Taps are ignored until processing finishes.
        wcImageView.onClick {
            if (media.processStatus == MediaProcessStatus.Processed)
                _listener?.openShareDetail(adapterPosition,share,wcImageView)
        }

        cmtBtn.onClick {
            if (media.processStatus == MediaProcessStatus.Processed)
                _listener?.openShareDetail(adapterPosition,share,wcImageView)
        }
    }
}
