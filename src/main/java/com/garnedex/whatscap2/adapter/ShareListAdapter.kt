/*
 * Holds a mixed list of share rows and ad rows for a RecyclerView, plus one trailing loading/end
 * footer that exists only in the count, never as an entry in items. getItemViewType picks a holder
 * type for each position: photo or video from the first media item, one of the ad networks, or the
 * footer for the last position. onBindViewHolder then fills that holder from the matching
 * ShareListObject or gives the footer its end text. add appends shares not yet present and, after
 * every ADS_DRAW_RATE-th share of a batch, asks App.adsProvider for an ad row. isEnd drives the
 * footer and, with no items, decides whether it appears at all.
 */
package com.garnedex.whatscap2.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.adapter.view_holder.AdMobShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.AdPixelShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.AdVponShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.BaseShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.ShareItemListener
import com.garnedex.whatscap2.adapter.view_holder.VideoShareViewHolder
import com.garnedex.whatscap2.common.AdsProvider
import com.garnedex.whatscap2.common.LoadingViewHolder
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.Share

class ShareListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private val context: Context
    private val items: MutableList<ShareListObject>
    private val shareItemListener: ShareItemListener?
    private val displayBehavior: Int
    private var isEnd = false

    constructor(context: Context, displayBehavior: Int, shareItemListener: ShareItemListener?) {
        this.context = context
        this.items = mutableListOf()
        this.shareItemListener = shareItemListener
        this.displayBehavior = displayBehavior
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BaseShareViewHolder) {
            holder.bind(holder.itemView.context, items[position] as ShareListObject.ShareObject)
        } else if (holder is LoadingViewHolder) {
            // The footer text depends on whether any items exist, with one message for an empty
            // list and another after items have been shown.
            holder.setIsEnd(isEnd, if (items.size ==0) "沒有相關分享" else "沒有更多了")
        } else if (holder is AdPixelShareViewHolder) {
            // Ad holders get the ad's origin string, or an empty one when it is null, before
            // loading.
            holder.originAdType = (items[position] as ShareListObject.ShareAdObject).originAd.orEmpty()
            holder.loadAd()
        } else if (holder is AdMobShareViewHolder) {
            holder.originAdType = (items[position] as ShareListObject.ShareAdObject).originAd.orEmpty()
            holder.loadAd()
        } else if (holder is AdVponShareViewHolder) {
            holder.originAdType = (items[position] as ShareListObject.ShareAdObject).originAd.orEmpty()
            holder.loadAd()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            Video -> VideoShareViewHolder(parent, shareItemListener, displayBehavior)
            SinglePhoto -> PhotoShareViewHolder(parent, shareItemListener, displayBehavior)
            Loading -> LoadingViewHolder(parent, R.layout.view_loading_end)
            Ads_Admob -> AdMobShareViewHolder(parent, shareItemListener)
            Ads_Pixel -> AdPixelShareViewHolder(parent, shareItemListener)
            Ads_Vpon -> AdVponShareViewHolder(parent, shareItemListener)
            else -> AdMobShareViewHolder(parent, shareItemListener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The last position is the footer, since getItemCount counts one past items. For 5 items
        // position 5 is the footer, and for an ended empty list position 0 is.
        if (position + 1 == itemCount) {
            return  Loading
        } else {
            val targetObject =  items[position]
            when (targetObject) {
                is ShareListObject.ShareObject -> {
                    // Only the first media item decides the row type: a missing or empty videoUrl
                    // means a photo row.
                    val media = targetObject.targetShare.mediaList[0]
                    return when (media.videoUrl.isNullOrEmpty()) {
                        true -> { SinglePhoto }
                        else -> { Video }
                    }
                }
                is ShareListObject.ShareAdMob -> { return Ads_Admob }
                is ShareListObject.SharePixel -> { return Ads_Pixel }
                is ShareListObject.ShareVpon -> { return Ads_Vpon }
                else -> {
                    return Ads_Admob
                }
            }
        }
    }

    /**
     * With no items the footer appears only once isEnd is set, so an empty list still loading
     * shows nothing. Otherwise 3 items give a count of 4.
     */
    override fun getItemCount(): Int {
        if (items.size == 0) {
            return if (isEnd) 1 else 0
        }
        return items.size + 1
    }

    fun add(newItems: List<Share>) {
        // New rows go in after the existing items, ahead of the footer, so 4 items give 4.
        val startIndex = items.size
        // oldCount includes the footer, so the inserted range is the difference in counts. With 4
        // items and 3 new unique shares and no ads, the count goes from 5 to 8 and 3 rows are
        // inserted at 4.
        val oldCount = itemCount
        var position = 0

        val adsProvider = App.adsProvider

        for (share: Share in newItems) {
            // position counts every share in the batch, skipped duplicates included, so the ad
            // cadence follows the incoming list rather than the rows actually added.
            ++position

            // A share whose shareId is already among the share rows is dropped, so overlapping
            // batches add no second row for the same id.
            if (findShareById(share.shareId) == -1) {
                items.add(ShareListObject.ShareObject(share))


                // With ADS_DRAW_RATE 3, ads are requested after the 3rd, 6th and 9th share of the
                // batch whenever that share is new. A rate of 0 or less turns ads off, and a null
                // from requestAdByWeight just skips that slot.
                if (position > 0 && adsProvider.ADS_DRAW_RATE > 0 && position % adsProvider.ADS_DRAW_RATE == 0) {
                    val source = adsProvider.requestAdByWeight()
                    if (source != null) {
                        val itemObject = when (source) {
                            is AdsProvider.GoogleAdMob     -> ShareListObject.ShareAdMob(source.originAd)
                            is AdsProvider.PixelAd         -> ShareListObject.SharePixel(source.originAd)
                            else -> { ShareListObject.ShareAdMob(source.originAd)  }
                        }
                        items.add(itemObject)
                    }
                }
            }
        }
        notifyItemRangeInserted(startIndex, itemCount - oldCount)
    }

    fun getItems(): List<Share> {
        // Returns the Share of each share row in list order and leaves out ad rows.
        return items.filter { it is ShareListObject.ShareObject }.map { (it as ShareListObject.ShareObject).targetShare }
    }

    fun remove(index: Int) {
        // An index of -1, which findShareById returns for a missing id, is ignored.
        if (index != -1) {
            val removedObject = items.removeAt(index)
            notifyDataSetChanged()
        }
    }

    fun updateAd(index: Int, newAdSource: AdsProvider.AdSource) {
        // Only an ad row can be replaced, and the new object is built from the source's type with
        // the same AdMob fallback as add.
        if (items[index] is ShareListObject.ShareAdObject) {
            val itemObject: ShareListObject.ShareAdObject  = when (newAdSource) {
                is AdsProvider.GoogleAdMob      -> ShareListObject.ShareAdMob(newAdSource.originAd)
                is AdsProvider.PixelAd          -> ShareListObject.SharePixel(newAdSource.originAd)
                else -> { ShareListObject.ShareAdMob(newAdSource.originAd)  }
            }
            items.removeAt(index)
            notifyDataSetChanged()

            items.add(index, itemObject)
            notifyDataSetChanged()
        }
    }

    fun setIsSpoilered(index: Int) {
        // Only share rows carry the flag. The single-row change makes that row rebind with
        // isSpoilered now true.
        if (items[index] is ShareListObject.ShareObject) {
            (items[index] as ShareListObject.ShareObject).isSpoilered = true
            notifyItemRangeChanged(index, 1)
        }
    }

    fun update(index: Int, share: Share) {
        if (items[index] is ShareListObject.ShareObject) {
            // The replacement goes in only when the row at index still holds the same shareId, so
            // an index that no longer points at that share changes nothing.
            if ((items[index] as ShareListObject.ShareObject).targetShare.shareId == share.shareId) {
                items[index] = ShareListObject.ShareObject(share)
                notifyItemRangeChanged(index, 1)
            }
        }
    }

    fun clear() {
        val count = items.size
        // isEnd is reset, so the emptied list reports zero rows until setIsEnd is called again.
        this.isEnd = false

        if (count > 0) {
            items.clear()
            // The footer row goes with the items.
            notifyItemRangeRemoved(0, count + 1)
        }
    }

    /**
     * View type ids that getItemViewType returns and onCreateViewHolder switches on.
     */
    companion object {
        private const val Loading = 0
        private const val SinglePhoto = 1
        private const val Video = 2
        private const val Ads_Admob = 3
        private const val Ads_Pixel = 4
        private const val Ads_Vpon = 5
    }

    /**
     * Row models: a ShareObject wraps one Share plus its spoiler flag, and ShareAdObject
     * subclasses carry the origin string that ad holders receive.
     */
    open class ShareListObject {
        class ShareObject(val targetShare: Share): ShareListObject() {
            var isSpoilered = false
        }

        open class ShareAdObject(val originAd: String?) : ShareListObject()

        class ShareAdMob(originAd: String) : ShareAdObject(originAd)
        class SharePixel(originAd: String) : ShareAdObject(originAd)
        class ShareVpon protected constructor() : ShareAdObject(null)
    }

    fun setIsEnd(value: Boolean) {
        Utils.log("set Is end")
        isEnd = value
        // The footer sits at position items.size, so only that row is rebound to show the new end
        // state.
        notifyItemRangeChanged(items.size, 1)
    }

    /**
     * Linear scan that returns the position in items (ad rows included) of the share row with this
     * id, or -1 when none matches.
     */
    fun findShareById(shareId: Int): Int {
        var position = 0
        for (respActivity: ShareListObject in items) {
            if (respActivity is ShareListObject.ShareObject && respActivity.targetShare.shareId == shareId) {
                return position
            }
            ++position
        }
        return -1
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    }
}
