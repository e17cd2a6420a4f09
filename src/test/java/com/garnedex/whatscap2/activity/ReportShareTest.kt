/*
 * Opens the feed while logged in, picks the report item from a row's menu and works through the
 * reason popup into the details form. Choosing the fifth reason, "other", replaces the popup with
 * a form. An invalid mail address sets an error on the form's input layout and keeps the form
 * open. A valid address sends the report, shows a thanks toast and closes the form.
 */
package com.garnedex.whatscap2.activity

import android.support.design.widget.TextInputLayout
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.garnedex.whatscap2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Reporting a share from its feed row: the reasons, and the contact form for "other". */
class ReportShareTest : KotlinJobTest() {

    /**
     * Always reads the newest popup, because choosing a reason opens a new one in place of the
     * list.
     */
    private fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun reportsWithContactDetails() {
        login()
        val (_, list) = openFeed()
        menu(list, 2, R.id.menu_report_share)
        val reasons = latestPopup().contentView.findViewById<ListView>(R.id.abuseReasonList)
        assertEquals("其他", reasons.adapter.getItem(4))
        reasons.performItemClick(null, 4, 4)
        // Waits until the newest popup holds the details field, which only the form has.
        idleUntil { latestPopup().contentView.findViewById<EditText>(R.id.abuseDetails) != null }

        val form = latestPopup()
        form.contentView.findViewById<EditText>(R.id.abuseDetails).setText("張圖係我影嘅")
        val mail = form.contentView.findViewById<EditText>(R.id.contactMail)
        mail.setText("ming@example")
        form.contentView.findViewById<TextView>(R.id.confirmBtn).performClick()
        idleUntil { form.contentView.findViewById<TextInputLayout>(R.id.contactMailContainer).error == "請輸入有效的電郵地址" }
        assertTrue(form.isShowing)

        mail.setText("ming@example.com")
        form.contentView.findViewById<TextView>(R.id.confirmBtn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已收到你的檢舉，謝謝" }
        assertTrue(!form.isShowing)
    }
}
