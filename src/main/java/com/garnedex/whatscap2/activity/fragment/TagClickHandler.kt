/*
 * Acts as a click callback that opens ShareListActivity for one tag, passing the tag as the
 * `EXT_TAG` extra.
 */
package com.garnedex.whatscap2.activity.fragment

import android.view.View
import com.garnedex.whatscap2.activity.ShareListActivity
import com.garnedex.whatscap2.model.Tag
import org.apmem.tools.layouts.FlowLayout
import org.jetbrains.anko.startActivity

internal class TagClickHandler(
    private val tag: Tag,
    private val fragment: ShareDetailFragment,
    private val tagsContainer: FlowLayout
) : (View?) -> Unit {
    override fun invoke(it: View?) {
        // When the fragment has no activity, nothing is started.
        fragment.activity?.startActivity<ShareListActivity>(
            ShareListActivity.EXT_TAG to tag
        )
    }
}
