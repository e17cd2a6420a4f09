/*
 * Binds one shared post into a list row, filling the nickname, a caption with clickable web links,
 * the like state, the comment count, tag chips, a bookmark button and an overflow menu, then hands
 * the media to the subclass through bindMedia. Each tap is passed to the optional
 * ShareItemListener together with the row's adapter position, and nothing happens when the
 * listener is null. Reporting runs from the overflow menu to a dimmed popup of reasons, sometimes
 * on to a contact dialog, and ends in ShareApi.reportShare, whose success shows a toast.
 * displayBehavior decides whether the bookmark button adds or removes a bookmark.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.adapter.ShareListAdapter
import com.garnedex.whatscap2.api.general.ReportShareResponse
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.ReportShareContactDialog
import com.garnedex.whatscap2.ui.ReportShareContactDialogCallback
import com.garnedex.whatscap2.ui.WcLikeImageView

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import org.apmem.tools.layouts.FlowLayout
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onItemClick

/**
 * Subclasses supply a row layout that must contain every id looked up below, and they implement
 * bindMedia; the view is inflated from the parent at construction.
 */
abstract class BaseShareViewHolder(parent: ViewGroup,
                                   layout: Int,
                                   val displayBehavior: Int,
                                   val _listener: ShareItemListener?)
    : RecyclerView.ViewHolder(parent.inflate(layout)) {


    /**
     * The views are looked up once per holder and reused for each bind, so bind has to reset every
     * visibility and child list it changes, or state from a recycled row leaks into the next one.
     */
    private val caption: TextView = itemView.findViewById(R.id.caption)
    private val shareBtn: ImageView = itemView.findViewById(R.id.shareBtn)
    private val cmtCountTxt: TextView = itemView.findViewById(R.id.cmtCount)
    private val bookmarkBtn: ImageView = itemView.findViewById(R.id.bookmarkBtn)
    private val tagsContainer: FlowLayout = itemView.findViewById(com.garnedex.whatscap2.R.id.tagsContainer)
    val actionMenuBtn: ImageView = itemView.findViewById(R.id.actionMenuBt)
    val cmtBtn: ImageView = itemView.findViewById(R.id.cmtBtn)

    private val usernameView: TextView = itemView.findViewById(R.id.usernameView)
    val likeBtn: WcLikeImageView = itemView.findViewById(R.id.likeBtn)

    /**
     * Fills the shared views from shareObj.targetShare and attaches click handlers that capture
     * that share, then delegates to bindMedia as its last step.
     */
    fun bind(context: Context, shareObj: ShareListAdapter.ShareListObject.ShareObject) {

        val targetShare = shareObj.targetShare
        //userNameTxtView
        //UserView Top
        usernameView.text= targetShare.user.nickname
        //Caption / Bottom Container
        val _caption = targetShare.caption
        // The caption's direct parent must be a LinearLayout, because the whole caption container
        // is hidden or shown rather than just the text.
        if (_caption.isNullOrEmpty()) {
            (caption.parent as LinearLayout).visibility = View.GONE
        } else {
            (caption.parent as LinearLayout).visibility = View.VISIBLE
            caption.text = _caption
            // Only web URLs are turned into links; the handler returns true so the click counts as
            // handled and the URL is passed to the listener.
            val testLinkMovement = BetterLinkMovementMethod.linkify(Linkify.WEB_URLS, caption)
            testLinkMovement.setOnLinkClickListener { linkView, url ->
                _listener?.invokeURL(url)
                true
            }
            caption.movementMethod = testLinkMovement
        }

        //Like
        likeBtn.setLike(targetShare.isLiked, targetShare.likeCount)
        likeBtn.onClick {
            // A logged-out user is sent to login and the like state is left as it is.
            if (App.isLoggingIn()) {
                // adapterPosition is read at click time, not bind time, so it stays correct after
                // items shift. The pre-toggle isLiked is passed to both calls (likeShare flips it).
                val wasLiked = targetShare.isLiked
                _listener?.likeShare(adapterPosition, targetShare, wasLiked)
                likeBtn.actionLike(wasLiked)
            } else {
                _listener?.invokeLogin()
            }
        }

        // comments
        cmtCountTxt.text = targetShare.commentCount.toString()
        // A count of zero or less hides the number, so a share with 0 comments shows only the
        // comment button.
        cmtCountTxt.visibility = if(targetShare.commentCount<=0) View.GONE else View.VISIBLE


        // Sharing is forwarded with no login check, unlike liking.
        shareBtn.onClick { _listener?.invokeShareAction(adapterPosition, targetShare) }

        // tags
        tagsContainer.removeAllViews()
        if (targetShare.tagList.isNotEmpty()) {
            tagsContainer.visibility = View.VISIBLE

            for (t in targetShare.tagList) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflating with a null root means the tag's own root layout_ attributes are not
                // applied.
                val newTagView = inflater.inflate(R.layout.layout_share_item_tag, null)
                //set text
                val tagName = newTagView.findViewById<TextView>(R.id.tagName)
                tagName.text = t.name
                tagName.onClick { _listener?.onTagClicked(adapterPosition, t) }
                tagsContainer.addView(newTagView)
            }
        } else {
            tagsContainer.visibility = View.GONE
        }

        //Bookmark
        val iconRes = if (displayBehavior == DISPLAY_IN_BOARD) R.drawable.ic_bookmarked else R.drawable.ic_bookmark
        // This reads the first media item, so a share must have at least one; the bookmark appears
        // only once that item's processStatus is Processed.
        if (targetShare.mediaList[0].processStatus != MediaProcessStatus.Processed) {
            bookmarkBtn.visibility = View.GONE
        } else {
            bookmarkBtn.visibility = View.VISIBLE
        }
        bookmarkBtn.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
        bookmarkBtn.onClick {
            if (displayBehavior == DISPLAY_IN_BOARD) {
                _listener?.invokeUnBookmark(adapterPosition, targetShare)
            } else {
                _listener?.invokeBookmark(adapterPosition, targetShare)
            }
        }

        //Action Menu
        actionMenuBtn.onClick {
            // A new PopupMenu is built on each tap, anchored to the menu button.
            val popupMenu = PopupMenu(context, actionMenuBtn)
            popupMenu.inflate(R.menu.menu_share_item)
            popupMenu.setOnMenuItemClickListener {

                // Returning true marks the menu item as handled; ids that are not matched return
                // false.
                var result = false;
                when (it.getItemId()) {
                    R.id.menu_save -> {
                        _listener?.invokeDownloadShare(adapterPosition, targetShare)
                        result = true;

                    }
                    R.id.menu_report_share -> {
                        Utils.log("reportShsare")
                        craftReportPopup(context, targetShare.shareId)
                        result = true;
                    }

                    else -> result = false
                }
                result


            }
            popupMenu.show()
        }


        bindMedia(targetShare, shareObj)
    }


    /**
     * Shows a centred popup listing abuse reasons; a tap either reports at once or first asks for
     * details through ReportShareContactDialog.
     */
    internal fun craftReportPopup(context: Context, shareId: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popUpView = inflater.inflate(R.layout.set_share_report, null)
        val popUpWindow = PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        val reasonList = context.resources.getStringArray(R.array.share_abuse_v2_name)
        // The display names and the keys are parallel arrays: the tapped position indexes both, so
        // they must have the same order and length.
        val reasonListEnum = context.resources.getStringArray(R.array.share_abuse_v2_key)
        val listView = popUpView.findViewById<ListView>(R.id.abuseReasonList);
        listView.adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, reasonList)
        listView.onItemClick { parent, view, pos, id ->
            var reason = reasonListEnum[pos]

            when (reason) {
                "other", "copyright" -> {
                    popUpWindow.dismiss()
                    val reportContactDialog = ReportShareContactDialog(context)
                    reportContactDialog.craft(itemView, object : ReportShareContactDialogCallback {
                        override fun onSubmit(content: String, contactMail: String) {

                            executeReportShare(context, shareId, reasonListEnum[pos], content, contactMail)
                        }
                    })
                }
                else -> {
                    popUpWindow.dismiss()
                    executeReportShare(context, shareId, reasonListEnum[pos], null, null)
                }
            }
        }

        val cancelBtn = popUpView.findViewById<TextView>(R.id.menu_report_cancel)
        cancelBtn.onClick { popUpWindow.dismiss() }

        // The popup is created focusable and is centred in the window of itemView.
        popUpWindow.showAtLocation(itemView, Gravity.CENTER, 0, 0)
        val contentView = popUpWindow.getContentView();
        val popupLayout = contentView.getParent();
        // dim the screen behind the popup
        if (popupLayout is View) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val p = (popupLayout as ViewGroup).getLayoutParams() as WindowManager.LayoutParams
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.5f
            wm.updateViewLayout(popupLayout, p);
        }
    }


    /**
     * Only a success response is handled here, and the toast is posted through runOnUiThread so it
     * is shown on the main thread whichever thread calls onSuccess.
     */
    fun executeReportShare(context: Context, shareId: Int, reason: String, content: String?, contactSetting: String?) {
        ShareApi.reportShare(shareId, reason, content, contactSetting, object : ReportShareResponse {
            override fun onSuccess() {
                context.runOnUiThread {
                    Toast.makeText(context, R.string.share_abuse_reported, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    companion object {
        /**
         * Values for displayBehavior; bind compares only against DISPLAY_IN_BOARD, so any other
         * value behaves as typical.
         */
        val DISPLAY_TYPICAL = 0x100
        val DISPLAY_IN_BOARD = 0x200
    }

    /**
     * Called at the end of bind, after the common views are filled; subclasses render the share's
     * media here.
     */
    abstract fun bindMedia(share: Share, shareObj: ShareListAdapter.ShareListObject.ShareObject)



}
