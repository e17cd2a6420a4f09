/*
 * Binds a share's first video into a WcVideoView inside the shared row layout, and the comment
 * button opens the detail screen. pauseVideo lets the owner stop playback.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.adapter.ShareListAdapter
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.WcVideoView

import org.jetbrains.anko.sdk25.coroutines.onClick

class VideoShareViewHolder(parent:ViewGroup,listener:ShareItemListener?,viewType:Int): BaseShareViewHolder(parent, R.layout.share_video_item, viewType,listener){
    private val wcVideoView:WcVideoView

    init {
        wcVideoView=itemView.findViewById(R.id.wcVideoView) as WcVideoView
    }

    override fun bindMedia(share: Share, shareObj: ShareListAdapter.ShareListObject.ShareObject) {
        val media = share.mediaList[0]
        wcVideoView.setMedia(media)
        cmtBtn.onClick {
            // Passes no view, so no shared element is offered. Unlike photo rows, the processing
            // status is not checked.
            _listener?.openShareDetail(adapterPosition,share,null)
        }
    }


    fun pauseVideo(){
        wcVideoView.pauseVideo()
    }
}
