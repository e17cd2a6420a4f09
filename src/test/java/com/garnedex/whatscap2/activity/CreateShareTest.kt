/*
 * Walks the whole create-share path through the real activities: MainActivity's create action
 * starts ImagePickerActivity for a result, and the picker asks for storage and lists a two-file
 * fake gallery. It then moves through the picker, editor and caption pages of its ViewPager and
 * returns a result that MainActivity turns into an upload. The crop is faked by writing the 80 x
 * 80 file uCrop would leave and delivering its answer by hand. The final checks read the stub
 * server's own list of shares, so they cover what was stored rather than what the screen shows. A
 * second test checks a downward drag on a tag view that was never opened.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.garnedex.whatscap2.R
import com.facebook.drawee.view.SimpleDraweeView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Screens
import start.Screens.withText
import java.io.File

/** A new share: pick from the gallery, crop, caption and tags, then MainActivity uploads it. */
class CreateShareTest : KotlinJobTest() {
    @Test
    fun pickCropCaptionAndUpload() {
        // The gallery as MediaStore lists it: one photo in the app's storage.
        val app = RuntimeEnvironment.getApplication()
        // The fake store lists files in the order given, so the screenshot comes first; the two
        // sizes, 40 x 60 and 120 x 80, differ from each other and from the crop.
        gallery(image(File(app.getExternalFilesDir(null), "Pictures/Screenshots/shot.jpg"), 40, 60, Color.rgb(3, 169, 244)),
            image(File(app.getExternalFilesDir(null), "DCIM/Camera/cat.jpg"), 120, 80, Color.rgb(255, 152, 0)))

        login()
        val main = startMain()
        main.findViewById<View>(R.id.action_create).performClick()
        // The picker is started for a result, so its request intent is kept and handed back to
        // receiveResult once the picker has answered.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, request.intent.component!!.className)
        // Built from that same intent, so the picker runs exactly as MainActivity asked for it.
        val controller = Robolectric.buildActivity(ImagePickerActivity::class.java, request.intent).setup()
        // storage permission asked, and granted
        val asked = shadowOf(controller.get()).lastRequestedPermission
        // No permission dialog appears under Robolectric, so the asked permissions are granted and
        // the callback is invoked by hand, with a GRANTED result for each asked permission.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // the activity asks to be recreated; Robolectric's host leaves that to the controller
        val picker = controller.recreate().get()

        val pickerPage = picker.imagePickerFrag.view!!
        val grid = pickerPage.findViewById<RecyclerView>(R.id.image_picker_recycler_view)
        idleUntil("the gallery") { grid.childCount == 2 }
        val folders = pickerPage.findViewById<Spinner>(R.id.spinnerToolBar)
        // Spinner position 0 is left out; entries from 1 on are folder names, taken from the
        // files' parent directories in gallery order.
        assertEquals(listOf("Screenshots", "Camera"), (1 until folders.count).map { folders.getItemAtPosition(it) })
        // Position 2 is Camera, the second folder entry.
        folders.setSelection(2) // Camera: only the cat, shown in the banner
        // With the folder filter on, the grid drops from two cells to one.
        idleUntil("the folder") { grid.childCount == 1 }
        idleUntil("the photo in the banner") { pickerPage.findViewById<SimpleDraweeView>(R.id.headerPreview).hierarchy.hasImage() }
        pickerPage.findViewById<View>(R.id.continueBtn).performClick()
        idleUntil("the editor") { picker.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }

        // crop: uCrop's screen (native code, not run here) writes the cropped JPEG and answers
        picker.imageEditorFrag.view!!.findViewById<View>(R.id.pickerEditBtn).performClick()
        // The edit button starts UCropActivity for a result; the request carries the output URI
        // the crop would write to.
        val crop = shadowOf(picker).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // The cropped file is written at that URI's path before the answer arrives, so the editor
        // reads a real 80 x 80 image.
        image(File(output.path!!), 80, 80, Color.rgb(255, 152, 0))
        // Answered with the same output URI extra a finished crop returns.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, android.content.Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        picker.imageEditorFrag.view!!.findViewById<View>(R.id.continueBtn).performClick()
        idleUntil("the caption page") { picker.findViewById<ViewPager>(R.id.viewPager).currentItem == 2 }

        val form = picker.createShareFrag.view!!
        idleUntil("the cropped photo on the form") { form.findViewById<SimpleDraweeView>(R.id.shareImage).hierarchy.hasImage() }
        form.findViewById<View>(R.id.submitBtn).performClick() // no caption yet: refused
        // The refusal shows as an error on the caption field, and the picker stays open.
        assertEquals("請為 CAP 圖加上簡介", form.findViewById<EditText>(R.id.caption).error)
        assertFalse(picker.isFinishing)
        form.findViewById<EditText>(R.id.caption).setText("我隻貓")
        // Part of a tag brings the server's matching suggestions; tapping one chooses the whole
        // tag.
        form.findViewById<EditText>(R.id.chipView).setText("搞")
        idleUntil("tag suggestions") { withText(form, "搞笑").isNotEmpty() }
        Screens.tap("搞笑")
        form.findViewById<EditText>(R.id.chipView).append("#自拍\n") // a typed tag: its # is dropped
        form.findViewById<View>(R.id.submitBtn).performClick()
        idleUntil("the picker's result") { picker.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // The picker's result intent is handed to MainActivity as the answer to the original
        // request; the wait then looks for the completion text anywhere in its window.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        idleUntil("the upload") { withText(main.window.decorView, "上載完成").isNotEmpty() }
        // The first item of the list the server returns for the logged-in user is taken as the new
        // share.
        val share = serverList("/me/shares", "token-ming")[0]
        assertEquals("我隻貓", share["caption"].asString)
        // Both tags are stored, in the order they were added: the tapped suggestion first, the
        // typed one second.
        assertEquals(listOf("搞笑", "自拍"), share.getAsJsonArray("tag_list").map { it.asJsonObject["name"].asString })
        val media = share.getAsJsonArray("media_list")[0].asJsonObject
        // A width of 80 and a decoded height of 80 can only come from the crop, not from the 120 x
        // 80 original, so the cropped file is what was uploaded.
        assertEquals(80, media["width"].asInt)
        val uploaded = OkHttpClient().newCall(Request.Builder().url(media["raw_url"].asString).build()).execute().body()!!.bytes()
        assertEquals(80, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size).height)
    }

    @Test
    fun swipeDownOnTheClosedTagView() {
        val app = RuntimeEnvironment.getApplication()
        gallery()
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        login()
        // Built straight on the caption form, with an empty gallery and storage already granted,
        // so no files and no prompt are involved.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, android.content.Intent().putExtra("isCreateShare", true)).setup().get()
        val form = picker.createShareFrag.view!!
        val tags = form.findViewById<View>(R.id.tagViewContainer)
        // a downward swipe before the tag view was ever opened: the caption stays as it is
        val time = SystemClock.uptimeMillis()
        // Down at y 100, move to 300, up at 500, all at x 50 and 20 ms apart: a 400-pixel drag
        // downward in the tag view's own coordinates, since the events go straight to it.
        for ((i, pair) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 500f).withIndex()) {
            val event = MotionEvent.obtain(time, time + 20L * i, pair.first, 50f, pair.second, 0)
            tags.dispatchTouchEvent(event)
            // Events from obtain come from a shared pool, so each one is given back once
            // dispatched.
            event.recycle()
        }
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.captionContainer).visibility)
    }
}
