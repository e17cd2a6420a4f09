/*
 * Drives the share detail screen's attach-image bottom sheet through each of its four sources, and
 * ends each path with a comment sent carrying the chosen picture. A further case checks the board
 * picker alone, with an empty board. openSheet waits until the detail page has its comments and as
 * many recent images as Prefs holds, then opens the sheet and waits for the fragment tagged
 * BOTTOMSHEET to have a view. Each source test then hands the detail activity to sendAndSeeImage,
 * which waits for the attachment before typing and sending. The expected width differs per source
 * (400, 40, 480), so the final assertion tells the pictures apart.
 */
package com.garnedex.whatscap2.activity

import android.Manifest
import android.graphics.Color
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ReplyAttachmentBottomSheetFragment
import com.garnedex.whatscap2.activity.fragment.ReplyShareAttachmentGirdFragment
import com.garnedex.whatscap2.core.Prefs
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Attaching an image to a comment: the bottom sheet's recent images, the gallery, a board, my uploads. */
class CommentAttachmentTest : KotlinJobTest() {
    /**
     * The Robolectric application, used to read the same Prefs the screen is compared with and to
     * grant permissions.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test here starts logged in with the default token; anEmptyBoardStopsLoading logs in
     * again with another token before it starts.
     */
    @Before
    fun logInFirst() = login()

    /**
     * Returns the detail activity and the sheet's root view.
     */
    private fun openSheet(): Pair<ShareDetailActivity, View> {
        val detail = openDetail(1)
        // the screen has had its answers: comments, and the recent images Prefs names
        idleUntil { detail.currentViewPagerPage.checkContainAnyComments() && detail.recentUsedMediaList.size == Prefs(app).getRecentUsedMedia().size }
        detail.findViewById<View>(R.id.attachmentBtn).performClick()
        var sheet: ReplyAttachmentBottomSheetFragment? = null
        // The lookup is repeated on each poll because the fragment may not be added, or may have
        // no view yet, on the first loops; the wait ends only once sheet?.view is non-null, so the
        // later `!!` cannot fail.
        idleUntil { sheet = detail.supportFragmentManager.findFragmentByTag("BOTTOMSHEET") as ReplyAttachmentBottomSheetFragment?; sheet?.view != null }
        return detail to sheet!!.rootView
    }

    /**
     * Waits for at least one bound row, then clicks the view with id [cell] inside the first one;
     * if that row has no such view, findViewById gives null and the click throws.
     */
    private fun clickFirst(list: RecyclerView, cell: Int) {
        idleUntil { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(cell).performClick()
    }

    /** Sends a comment with the picked image: it shows at the top with its image (this wide), loaded from the server. */
    private fun sendAndSeeImage(detail: ShareDetailActivity, width: Int) {
        // The wait ends once the activity holds the chosen attachment; the description check below
        // then confirms the composer is aimed at the share itself.
        idleUntil { detail.replyAttachment != null }
        detail.findViewById<EditText>(R.id.commentEditText).setText("睇圖")
        assertEquals("附圖留言給這張 CAP 圖", detail.findViewById<TextView>(R.id.targetDescription).text.toString())
        detail.findViewById<View>(R.id.sendBtn).performClick()
        // The new comment is expected as the section's first child, so child 0 is polled until its
        // message matches; its image loads later, hence the separate wait on the drawable.
        val section = detail.currentViewPagerPage.commentSectionRoot!!
        idleUntil { section.getChildAt(0).findViewById<TextView>(R.id.messageView)?.text?.toString() == "睇圖" }
        val image = section.getChildAt(0).findViewById<ImageView>(R.id.commentImage)
        idleUntil { image.drawable != null }
        // Compared with the width the caller expects, for example 40 for the 40 x 30 file the
        // gallery test writes.
        assertEquals(width, image.drawable.intrinsicWidth)
    }

    @Test
    fun attachesARecentlyUsedImage() {
        // Stored before the screen opens, so the sheet's recent row holds exactly this one
        // thumbnail, as the wait on a child count of 1 below requires.
        Prefs(app).addRecentUsedMedia("m-blue")
        val (detail, sheet) = openSheet()
        val recent = sheet.findViewById<LinearLayout>(R.id.recent_thumb_container)
        idleUntil { recent.childCount == 1 }
        recent.getChildAt(0).performClick()
        sendAndSeeImage(detail, 400)
    }

    @Test
    fun attachesAnImageFromTheGallery() {
        // The fake media store lists only this DCIM/Camera file; both storage permissions are
        // granted before the picker starts, so its permission check passes without a prompt.
        gallery(image(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/cat.png"), 40, 30, Color.BLUE))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        val (detail, sheet) = openSheet()
        sheet.findViewById<View>(R.id.btn_pick_from_gallery).performClick()
        val picker = next(detail, ImagePickerActivity::class.java)
        idleUntil { picker.imagePickerFrag.spinnerAdapter.count == 2 } // all images, Camera
        // Continue on the picker page moves the pager to the editor page at index 1; the editor's
        // continue then closes the picker with its result.
        picker.imagePickerFrag.view!!.findViewById<View>(R.id.continueBtn).performClick()
        idleUntil { picker.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager).currentItem == 1 }
        picker.imageEditorFrag.view!!.findViewById<View>(R.id.continueBtn).performClick()
        // isFinishing is the sign that the picker has ended and its result is on its way to the
        // detail screen.
        idleUntil { picker.isFinishing }
        sendAndSeeImage(detail, 40)
    }

    @Test
    fun attachesAnImageFromABoard() {
        val (detail, sheet) = openSheet()
        // The board picker starts on its board list; choosing a board switches the title to the
        // share choice and adds a second fragment.
        sheet.findViewById<View>(R.id.btn_pick_from_board).performClick()
        val picker = next(detail, ReplyShareBoardPickerActivity::class.java)
        assertEquals("選擇收藏夾", picker.toolbarTitle.text.toString())
        clickFirst(picker.boardFragment.recyclerView, R.id.boardContainer)
        idleUntil { picker.toolbarTitle.text.toString() == "選擇 CAP 圖" }
        // Index 0 remains the board list, so a size of 2 shows that the share grid was added
        // alongside it, and its view must exist before a cell can be clicked.
        idleUntil { picker.supportFragmentManager.fragments.size == 2 && picker.supportFragmentManager.fragments[1].view != null }
        clickFirst(picker.supportFragmentManager.fragments[1].view!!.findViewById(R.id.recyclerView), R.id.container)
        idleUntil { picker.isFinishing }
        sendAndSeeImage(detail, 400)
    }

    @Test
    fun attachesOneOfMyUploads() {
        val (detail, sheet) = openSheet()
        sheet.findViewById<View>(R.id.btn_pick_from_upload).performClick()
        // The picker lists the logged-in user's own uploads; the first cell is taken.
        val picker = next(detail, ReplyShareUploadedPickerActivity::class.java)
        clickFirst(picker.gridFragment.recyclerView, R.id.container)
        idleUntil { picker.isFinishing }
        sendAndSeeImage(detail, 480)
    }

    @Test
    fun anEmptyBoardStopsLoading() {
        // 大偉's one board, which holds nothing yet
        login("token-wai")
        // The board is made straight on the stub server over HTTP, so the other user's board list
        // holds one board and that board holds no shares.
        val board = Request.Builder().url(server.baseUrl() + "/me/board/create").header("X-Token", "token-wai")
            .post(FormBody.Builder().add("name", "空").build()).build()
        // Only the server-side effect matters; close releases the response.
        OkHttpClient().newCall(board).execute().close()
        // Built directly, with no detail screen, since only the board picker's loading is under
        // test.
        val picker = Robolectric.buildActivity(ReplyShareBoardPickerActivity::class.java).setup().get()
        clickFirst(picker.boardFragment.recyclerView, R.id.boardContainer)
        idleUntil { picker.supportFragmentManager.fragments.size == 2 && picker.supportFragmentManager.fragments[1].view != null }
        val grid = picker.supportFragmentManager.fragments[1] as ReplyShareAttachmentGirdFragment
        // With no items there is no row to wait for, so the hidden progress bar is the only sign
        // that loading ended; zero children then shows the grid stayed empty.
        idleUntil("the spinner to go") { grid.progressBar.visibility == View.GONE }
        assertEquals(0, grid.recyclerView.childCount)
    }
}
