/*
 * Shows shares for either a tag or a free-text search, picked from the intent extras or the saved
 * state and handed to a ShareListContainerFragment. It also takes the result of a share detail
 * screen and keeps the returned share id and share list in public fields. StateSaver saves
 * instance state and restores it when the activity is recreated.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ShareListContainerFragment
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.model.Tag
import com.evernote.android.state.StateSaver

class ShareListActivity : AppCompatActivity() {

    companion object {
        /**
         * Only results that carry this request code are read in onActivityResult.
         */
        private val REQUEST_DETAIL_SHARE = 2048
        val EXT_TAG = "tag"
        val EXT_SEARCH_TXT = "search_txt"
    }

    /**
     * -1 means no re-entry target has been recorded yet.
     */
    var onReenterTargetShareId = -1
    var onReenterShareList : List<Share>? = null

    private var tag : Tag? = null
    private var searchText : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_list)

        StateSaver.restoreInstanceState(this, savedInstanceState)

        var extras : Bundle? = null
        extras = savedInstanceState

        // non-empty intent extras take precedence over the saved state
        if (intent.extras != null && !intent.extras.isEmpty) extras = intent.extras

        // If both keys are present the tag wins and searchText stays null; if neither is present,
        // the fragment gets two nulls.
        extras?.let {
            if (extras!!.containsKey(EXT_TAG)) {
                tag = extras!!.getParcelable(EXT_TAG)
            } else if (extras!!.containsKey(EXT_SEARCH_TXT)) {
                searchText = extras!!.getString(EXT_SEARCH_TXT)
            }
        }
        // replace runs on every onCreate, including recreation, so the container always gets a new
        // fragment built from the values resolved above.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, ShareListContainerFragment.newInstance(searchText, tag) as Fragment)
                .commit()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_DETAIL_SHARE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing targetShareId extra reads as 0, not the -1 default used above.
                onReenterTargetShareId = data!!.getIntExtra("targetShareId", 0)
                onReenterShareList = data.getSerializableExtra("shareList") as List<Share>
            }
        }
    }

    fun getSnackBarContainer() : View {
        return findViewById(R.id.snackbarContainer)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        StateSaver.saveInstanceState(this, outState)
    }
}
