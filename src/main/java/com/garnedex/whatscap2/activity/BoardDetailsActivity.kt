/*
 * Shows the shares of one board, or the user's own uploads when the id extra is missing or equals
 * the user-upload marker, by fetching pages from ShareApi into fragments in the container.
 * parseShareList requests the next page, and a successful reply passes through escapeEmptyShares
 * to feed. feed builds the grid fragment on the first batch and appends later batches to it.
 * asListView hides the grid behind a list fragment and keeps it in savedFragment, so onBackPressed
 * can remove the list and show the grid again. currentFragmentType, dataList and boardShareCount
 * are the state these paths share.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ShareListFragment
import com.garnedex.whatscap2.activity.fragment.ShareListGridFragment
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareListResponse
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.Share
import java.io.Serializable
import org.jetbrains.anko.sdk25.coroutines.onClick

class BoardDetailsActivity : AppCompatActivity() {
    /**
     * The type codes are compared against currentFragmentType, where FRAGMENT_NONE means no
     * fragment has been built yet; REQUEST_DETAIL_SHARE is the only request code onActivityResult
     * handles.
     */
    companion object {
        private val FRAGMENT_NONE = -1
        val FRAGMENT_GRID = 256
        private val FRAGMENT_LIST = 512
        private val REQUEST_DETAIL_SHARE = 2048
    }

    lateinit var boardId: String
    lateinit var boardName: String
    /**
     * Starts from the "noOfShare" extra, but every feed overwrites it with the number of shares
     * loaded so far.
     */
    var boardShareCount = 0
        private set
    var currentPage = 0
    private var dataList: List<Share> = emptyList()
    var currentFragmentType = FRAGMENT_NONE
        private set
    private var isEnd = false

    /**
     * Running total of shares that passed the empty-media filter; parseShareList compares it with
     * boardShareCount.
     */
    private var receivedShareCount = 0

    lateinit var toolBar: RelativeLayout
    lateinit var snackBar: RelativeLayout
    lateinit var fragmentContainer: FrameLayout
    lateinit var savedFragment: Fragment
    lateinit var currentFragment: Fragment

    private var isUserUpload = false
    private var removeShareBtn: ImageView? = null

    /**
     * Set by notifyShareListChanged; when it is set, leaving the list view reloads everything
     * instead of restoring the hidden grid.
     */
    private var isShareListChanged = false

    /**
     * -1 and null mean there is no pending re-entry target; onActivityResult sets both values and
     * then clears them again.
     */
    var onReenterTargetShareId: Int = -1
    var onReenterShareList: List<Share>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_details)

        fragmentContainer = findViewById(R.id.container) as FrameLayout
        snackBar = findViewById(R.id.snackBar) as RelativeLayout
        val intent: Intent = intent
        val b: Bundle = intent.extras
        boardName = b.getString("name", "")
        // without a board id the activity shows the user's own uploads
        boardId = b.getString("id", "%USERUPLOAD%")
        boardShareCount = b.getInt("noOfShare", 0)
        isUserUpload = (boardId == "%USERUPLOAD%")

        initToolbar()
        parseShareList()
    }

    fun initToolbar() {
        toolBar = findViewById(R.id.toolBar) as RelativeLayout
        val title: TextView = toolBar.findViewById(R.id.boardTitle) as TextView
        val shareCount: TextView = toolBar.findViewById(R.id.imgCount) as TextView
        if(isUserUpload) {
            shareCount.visibility = View.GONE
            // In user-upload mode the title comes from a string resource and the count label is
            // hidden.
            boardName = resources.getString(R.string.my_share)
        }
        title.text = boardName
        shareCount.text = if (boardShareCount > 0) "共 ${boardShareCount} 個分享" else "沒有分享"
        val backArrow: ImageView = toolBar.findViewById(R.id.toolbarBackArrow) as ImageView
        backArrow.onClick {
            onBackPressed()
        }
        removeShareBtn = toolBar.findViewById(R.id.toggleRemove) as ImageView
        if(!isUserUpload) {
            removeShareBtn?.visibility  = View.VISIBLE
        } else {
            removeShareBtn?.visibility = View.INVISIBLE
        }
        // The remove button only starts action mode while the grid is showing; in list mode a tap
        // does nothing.
        removeShareBtn?.onClick {
            if(currentFragmentType == FRAGMENT_GRID) {
                (getFragemnt() as ShareListGridFragment).forceStartActionMode()
            }
        }
    }

    fun getRequestURL(): String {
        // For example, boardId "42" gives "/me/board/42".
        val requestEndpoint = if (isUserUpload) "/me/shares" else "/me/board/${boardId}"
        return requestEndpoint
    }

    fun asListView(targetShareId: Int) {
        savedFragment = getFragemnt()
        val bundle = Bundle()
        Utils.log("BoardDetailsActivity -> isUserUpload->${isUserUpload}, endPoint->${getRequestURL()}, ")
        if(!isUserUpload) {
            bundle.putBoolean("displayOnly", true)
            bundle.putString("parentBoard", boardId)
            bundle.putString("endPoint", getRequestURL())
        } else {
            // Divides the target by 30 and rounds down, so a targetShareId of 65 gives
            // interceptPage 2.
            val displayPage = Math.floor((targetShareId.toDouble())/30)
            bundle.putBoolean("isUserUpload", true)
            bundle.putInt("interceptPage", displayPage.toInt())
        }
        val fragment = ShareListFragment().also {
            it.arguments = bundle
        }
        // commitNow applies the transaction at once, so the getFragemnt call below finds the newly
        // added list fragment rather than the hidden grid.
        supportFragmentManager.beginTransaction()
                .hide(savedFragment)
                .add(R.id.container, fragment)
                .commitNow()
        currentFragment = getFragemnt()
        (currentFragment as ShareListFragment).updateView(dataList)
        (currentFragment as ShareListFragment).scrollToPos(targetShareId)
        currentFragmentType = FRAGMENT_LIST
        removeShareBtn?.visibility = View.GONE
    }

    fun parseShareList() {
        // A request is sent unless all announced shares have been received and isEnd is already
        // set. It asks for page currentPage + 1, so the first call asks for page 1.
        if((receivedShareCount >= boardShareCount) and isEnd) {
            isEnd = true
        } else {
            val postParams: LinkedHashMap<String, Any?> = linkedMapOf("page" to currentPage + 1)
            ShareApi.fetchList(getRequestURL(), postParams, object : ShareListResponse {
                override fun onError(error: ApiError) {
                    super.onError(error)
                }
                override fun onSuccess(isHeaderRequest: Boolean, items: List<Share>) {
                    // currentPage only advances on success, so a failed request leaves the next
                    // call asking for the same page.
                    currentPage+=1
                    escapeEmptyShares(items)
                }
            })
        }
    }

    fun feed(data: List<Share>) {
        receivedShareCount+=data.size
        dataList+=data
        // The toolbar count therefore shows shares loaded after filtering, not the count passed in
        // the intent.
        overrideBoardShareCount(dataList.size)
        // The first batch creates the grid. Later batches are joined into the grid, and in list
        // mode they only reach dataList.
        if(currentFragmentType == FRAGMENT_NONE) {
            val fragment = prepareFragment(FRAGMENT_GRID, data)
            initGridFragment(fragment)
            currentFragmentType = FRAGMENT_GRID
        } else {
            if(currentFragmentType == FRAGMENT_GRID || currentFragmentType == FRAGMENT_LIST) {
                val fragmentx = getFragemnt()
                if(currentFragmentType == FRAGMENT_GRID) (fragmentx as ShareListGridFragment).joinData(data)
                else (fragmentx as ShareListFragment)
            }
        }
    }

    /**
     * Drops shares whose mediaList is empty: 30 items with 2 empty ones feed 28, and
     * receivedShareCount grows by 28.
     */
    fun escapeEmptyShares(data: List<Share>) {
        val filteredList: MutableList<Share> = mutableListOf()
        data.forEach { s ->
            if(s.mediaList.isNotEmpty()) filteredList.add(s)
        }
        feed(filteredList)
    }

    /**
     * Callers assume a fragment is attached to the container when they call this.
     */
    fun getFragemnt() : Fragment {
        return supportFragmentManager.findFragmentById(R.id.container)
    }

    /**
     * replace clears whatever the container holds, and plain commit runs asynchronously, unlike
     * the commitNow calls elsewhere.
     */
    fun initGridFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
    }

    fun getSnackBarContainer() : View {
        return snackBar as View
    }

    /**
     * Only the grid type gets arguments: the initial data, plus either the user-upload flag or the
     * parent board id. Any other type returns a bare ShareListFragment.
     */
    fun prepareFragment(type: Int, data: List<Share>) : Fragment {
        val fragment : Fragment
        if(type == FRAGMENT_GRID) {
            fragment = ShareListGridFragment()
            val bundle = Bundle()
            bundle.putSerializable("data", data as Serializable)
            if(isUserUpload) {
                bundle.putBoolean("isUserUpload", true)
            } else {
                bundle.putString("parentBoard", boardId)
            }
            fragment.arguments = bundle
        }
        else fragment = ShareListFragment()
        return fragment
    }

    fun dismissToolbar() {
        toolBar.visibility = View.GONE
    }

    fun displayToolbar() {
        toolBar.visibility = View.VISIBLE
    }

    fun overrideBoardShareCount(count: Int) {
        var shareCount = count
        // Negative counts are clamped, so -3 becomes 0.
        if(shareCount < 0) {
            shareCount = 0
        }
        this.boardShareCount = shareCount
        // In user-upload mode the count label stays hidden and is left untouched.
        if(!isUserUpload) {
            // The label update runs on the UI thread, whichever thread calls this method.
            runOnUiThread {
                val shareCountText: TextView = toolBar.findViewById(R.id.imgCount) as TextView
                val text = if (boardShareCount > 0) "共 $boardShareCount 個分享" else "沒有分享"
                shareCountText.text = text
            }
        }
    }

    /**
     * Clears paging and loaded data so that the next parseShareList starts again at page 1.
     */
    fun reset() {
        currentPage = 0
        isShareListChanged = false
        dataList = emptyList()
    }

    fun notifyShareListChanged() {
        isShareListChanged = true
    }

    override fun onResume() {
        super.onResume()
        Utils.log("boardDetails onresume")
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        Utils.log("boarddetails result -> ${requestCode}, ${resultCode}")

        // Only OK results for REQUEST_DETAIL_SHARE are acted on.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_DETAIL_SHARE -> {
                    // reenter and scroll to pos
                    onReenterTargetShareId = resultData!!.getIntExtra("targetShareId", 0)
                    onReenterShareList = resultData.getSerializableExtra("shareList") as List<Share>
                    Utils.log("[boarddetails REENTER] targetShareId->${onReenterTargetShareId}, onReenterShareList->${onReenterShareList?.size}")
                    val fragment : Fragment = getFragemnt()
                    when (fragment) {
                        is ShareListFragment -> {
                            // Returned shares are merged into the list first, so the target lookup
                            // below can find them. Scrolling happens only when both the id and the
                            // index are valid.
                            if(onReenterShareList != null) fragment.addMissingShare(onReenterShareList!!)
                            val tempIndex = fragment.findByShareId(onReenterTargetShareId)
                            if((onReenterTargetShareId != -1) && (tempIndex != -1)) {
                                fragment.scrollToPosNonDelayed(tempIndex)
                            }
                            onReenterShareList = null
                            onReenterTargetShareId = -1
                        }
                    }
                }
            }
        }
    }

    /**
     * From the grid, back behaves normally and finishes the activity.
     */
    override fun onBackPressed() {
        if(currentFragmentType == FRAGMENT_GRID) {
            super.onBackPressed()
        } else {
            try {
                // If the data changed, it reloads from page 1. Setting FRAGMENT_NONE makes the
                // next feed build a fresh grid that replaces the list.
                if (isShareListChanged) {
                    reset()
                    parseShareList()
                    currentFragmentType = FRAGMENT_NONE
                } else {
                    supportFragmentManager
                            .beginTransaction()
                            .remove(currentFragment)
                            .show(savedFragment)
                            .commitNow()
                    currentFragment = getFragemnt()
                    currentFragmentType = FRAGMENT_GRID
                    if(!isUserUpload) removeShareBtn?.visibility = View.VISIBLE
                }
            }catch (e: UninitializedPropertyAccessException) {
                super.onBackPressed()
            }
        }
    }
}
