/*
 * Acts as a click callback that shows a reply's full message text and hides that reply's show-more
 * button.
 */
package com.garnedex.whatscap2.activity.fragment

import android.view.View
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.model.Comment

internal class CraftReplyMessageUpdater(
    private val messageView: TextView,
    private val replyObj: Comment,
    private val replyRootView: View
) : (View?) -> Unit {
    /**
     * The clicked view is ignored, and the button is found under the reply's own root view.
     */
    override fun invoke(it: View?) {
        messageView.text = replyObj.msg
        val showMoreBtn = replyRootView.findViewById<TextView>(R.id.showMoreMessageBtn)
        showMoreBtn.visibility = TextView.GONE
    }
}
