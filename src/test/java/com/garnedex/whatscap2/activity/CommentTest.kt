/*
 * Checks how the share detail screen shows comments with their replies, and how posting a comment
 * or a quoted reply updates it, always on share 1 of the stub server. rows drops the section's
 * TextView children, so only comment rows remain, while messages collects each child's messageView
 * text and skips children that have none. click taps and then polls until its condition holds, so
 * every step waits for the server's answer before the next.
 */
package com.garnedex.whatscap2.activity

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garnedex.whatscap2.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** Comments and replies in the share detail screen. */
class CommentTest : KotlinJobTest() {

    private fun open(): ShareDetailActivity {
        val activity = openDetail(1)
        idleUntil { rows(activity).isNotEmpty() }
        return activity
    }

    private fun rows(activity: ShareDetailActivity) =
        activity.currentViewPagerPage.commentSectionRoot!!.let { s -> (0 until s.childCount).map { s.getChildAt(it) } }.filter { it !is TextView }

    private fun messages(section: LinearLayout) =
        (0 until section.childCount).mapNotNull { section.getChildAt(it).findViewById<TextView>(R.id.messageView)?.text?.toString() }

    private fun click(view: View, done: () -> Boolean) {
        view.performClick()
        idleUntil(done = done)
    }

    @Test
    fun showsCommentsWithFeaturedRepliesAndLoadsTheRest() {
        val activity = open()
        val first = rows(activity)[0]
        assertEquals("好可愛！", first.findViewById<TextView>(R.id.messageView).text.toString())
        val replies = first.findViewById<LinearLayout>(R.id.commentRowSectionRightReplies)
        assertEquals(listOf("多謝", "想養", "哈哈"), messages(replies))

        // first tap: the rest of page 1, which the comment brought; second tap: page 2 from the server
        click(replies.getChildAt(3)) { replies.childCount == 11 }
        // Tapping the last child (index 10) brings the count to 12, and the last three messages
        // must then be those the server returns for page 2.
        click(replies.getChildAt(10)) { replies.childCount == 12 }
        assertEquals(listOf("正", "再影多張", "聽日影"), messages(replies).takeLast(3))
    }

    @Test
    fun commentsAndRepliesWithAQuote() {
        // Posting needs a logged-in user; the first test only reads.
        login()
        val activity = open()
        val edit = activity.findViewById<EditText>(R.id.commentEditText)
        val send = activity.findViewById<View>(R.id.sendBtn)
        val section = activity.currentViewPagerPage.commentSectionRoot!!

        edit.setText("影得好靚")
        click(send) { messages(section).firstOrNull() == "影得好靚" }

        val second = rows(activity).first { it.findViewById<TextView>(R.id.messageView).text.toString() == "佢叫咩名？" }
        // The quote button puts the screen in quote mode, and the quoted comment's text is shown
        // as the target.
        click(second.findViewById(R.id.quoteBtn)) { activity.isQuoting }
        assertEquals("佢叫咩名？", activity.findViewById<TextView>(R.id.targetCommentView).text.toString())
        edit.setText("叫波波")
        val replies = second.findViewById<LinearLayout>(R.id.commentRowSectionRightReplies)
        // A quoted reply lands in the quoted comment's reply list, not at the top of the section,
        // and is that list's only message.
        click(send) { messages(replies) == listOf("叫波波") }
        // After the reply is sent, the screen no longer shows the quoted comment as a target.
        assertEquals(false, activity.isShowingCommentTarget)
    }
}
