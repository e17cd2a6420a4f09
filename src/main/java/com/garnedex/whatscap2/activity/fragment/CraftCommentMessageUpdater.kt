/*
 * Acts as a click callback that replaces a comment's message view with the comment's full text and
 * then hides that comment's show-more button.
 */
package com.garnedex.whatscap2.activity.fragment

import android.view.View
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.model.Comment

internal class CraftCommentMessageUpdater(
    private val messageView: TextView,
    private val commentObj: Comment,
    private val commentRootView: View
) : (View?) -> Unit {
    /**
     * The clicked view argument is not used; the button is looked up under the stored root view
     * instead.
     */
    override fun invoke(it: View?) {
        messageView.text = commentObj.msg
        val showMoreBtn = commentRootView.findViewById<TextView>(R.id.showMoreMessageBtn)
        showMoreBtn.visibility = TextView.GONE
    }
}
