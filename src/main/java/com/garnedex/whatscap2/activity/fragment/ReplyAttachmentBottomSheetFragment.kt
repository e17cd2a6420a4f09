/*
 * A bottom sheet that offers three sources for a reply attachment: the gallery, a board and
 * previously uploaded items. Each source opens its picker only when App.isLoggingIn() is true, and
 * then dismisses the sheet. newInstance serializes the recently used media into the fragment
 * arguments, and onCreateView reads them back through feedRecentUsed, which builds a row of 72dp
 * thumbnails. Tapping a thumbnail posts that Media as a MediaPickerEvent on the default EventBus
 * and closes the sheet. If the arguments are null or the list is empty, the thumbnail section is
 * hidden.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.ImagePickerActivity
import com.garnedex.whatscap2.activity.ReplyShareBoardPickerActivity
import com.garnedex.whatscap2.activity.ReplyShareUploadedPickerActivity
import com.garnedex.whatscap2.activity.ShareDetailActivity
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.activity.adapter.events.MediaPickerEvent
import com.garnedex.whatscap2.ui.RoundedCornerTransform
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.io.Serializable

class ReplyAttachmentBottomSheetFragment : BottomSheetDialogFragment() {

    lateinit var rootView: LinearLayout

    companion object {
        /**
         * The list is cast to Serializable, so callers must pass a list implementation that is
         * Serializable, or this cast throws ClassCastException.
         */
        fun newInstance(recentUsedMediaList: List<Media>): ReplyAttachmentBottomSheetFragment {
            val b = Bundle()
            b.putSerializable("mediaList", recentUsedMediaList as Serializable)

            val f = ReplyAttachmentBottomSheetFragment()
            f.arguments = b

            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.fragment_bottom_sheet_addreview, container, false) as LinearLayout
        (rootView.findViewById<View>(R.id.btn_pick_from_gallery) as LinearLayout)?.onClick {
            if (App.isLoggingIn()) {
                val b = Bundle()
                b.putBoolean("isCreateShare", false)

                // The host must be a ShareDetailActivity, or this cast throws; its
                // REQUEST_PICK_FROM_GALLERY constant identifies the picker result.
                var activity = activity as ShareDetailActivity
                var intent = Intent(activity, ImagePickerActivity::class.java)
                intent.putExtras(b)

                startActivityForResult(intent, ShareDetailActivity.REQUEST_PICK_FROM_GALLERY)

                dismiss()
            }
        }

        (rootView.findViewById<View>(R.id.btn_pick_from_board) as LinearLayout)?.onClick {
            if(App.isLoggingIn()){
                activity.startActivity<ReplyShareBoardPickerActivity>()

                dismiss()
            }
        }

        (rootView.findViewById<View>(R.id.btn_pick_from_upload) as LinearLayout)?.onClick {
            if(App.isLoggingIn()){
                activity.startActivity<ReplyShareUploadedPickerActivity>()

                dismiss()
            }
        }

        val args = arguments
        feedRecentUsed(args)

        return rootView
    }

    /**
     * This hides the parent of the thumbnail container rather than the container itself, so the
     * whole enclosing section disappears.
     */
    fun clearRecentThumb(){
        (rootView.findViewById<LinearLayout>(R.id.recent_thumb_container).parent as ViewGroup).visibility = View.GONE
    }

    /**
     * If the arguments exist but hold no "mediaList" entry, neither branch runs and the section
     * stays visible but empty.
     */
    fun feedRecentUsed(arguments: Bundle?) {
        if (arguments == null) {
            clearRecentThumb()

        } else if (arguments.getSerializable("mediaList") != null) {

            val mediaList = arguments?.getSerializable("mediaList") as List<Media>
            if (!mediaList.isEmpty()) {
                mediaList.forEachIndexed { index, media ->
                    val view = ImageView(context)
                    // Each thumbnail is 72dp square. Only the first gets an 8dp left margin, while
                    // every item gets an 8dp right margin, so three items take 8+72+8+72+8+72+8 =
                    // 248dp.
                    val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(activity.dip(72), activity.dip(72))
                    if (index == 0)
                        params.leftMargin = activity.dip(8)
                    params.rightMargin = activity.dip(8)
                    view.layoutParams = params

                    // Only Processed media use normalUrl; any other status falls back to rawUrl.
                    val imgPath = if (media.processStatus == MediaProcessStatus.Processed) media.normalUrl else media.rawUrl

                    // When context is null, the block is skipped and this thumbnail is never
                    // added.
                    context?.runOnUiThread {
                        rootView.findViewById<LinearLayout>(R.id.recent_thumb_container).addView(view)
                        // The image is decoded at 128x128 and centre-cropped before it is shown in
                        // the 72dp view.
                        Picasso.get().load(imgPath).resize(128, 128).centerCrop().
                                transform(RoundedCornerTransform(8f)).into(view)
                        // The Media is stored on the view's tag so that the click handler reads it
                        // back from the clicked view.
                        view.tag = media
                        view.onClick {
                            var imgUrl = (it as ImageView).tag as Media

                            val payload = MediaPickerEvent()
                            payload.payload = imgUrl
                            // Subscribers to MediaPickerEvent receive the chosen Media, and the
                            // sheet closes right after posting.
                            EventBus.getDefault().post(payload)

                            dismiss()
                        }
                    }
                }
            } else {
                clearRecentThumb()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
