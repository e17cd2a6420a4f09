/*
 * Shows a paged list of shares, filtered by an optional tag or search query, with a tab bar in the
 * toolbar that picks the sort order. onCreate reads the filter and builds the pager adapter, whose
 * tab list is fixed from that filter when it is built. onActivityCreated restores the saved tab
 * index, and initLayout then wires up the toolbar, tab bar and pager. The adapter keeps a map of
 * live pages so that tab reselection, visibility hints and the scroll in onResume can reach the
 * current page.
 */
package com.garnedex.whatscap2.activity.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.widget.Toolbar
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.BoardDetailsActivity
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.activity.ShareListActivity
import com.garnedex.whatscap2.activity.adapter.Interfaces.ShareQueueCallback
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.model.Tag
import com.garnedex.whatscap2.ui.DeactivatableViewPager
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick

class ShareListContainerFragment : Fragment(), AnkoLogger {

    /**
     * Built once in onCreate and kept across view recreation, so its tabs reflect the filter as it
     * was read in onCreate.
     */
    var viewPagerAdapter: ShareListContainerFragment.ShareListContainerPagerAdapter? = null
        private set
    var tagFilter: Tag? = null
        private set
    var queryString: String? = null
        private set
    var tabbar: BottomNavigationViewEx? = null
        private set


    /**
     * Written only by the tab bar's selection listener and by state restore, and it is pushed to
     * the pager in initLayout.
     */
    @State var selectedTabIndex = 0

    /**
     * Assigned in onCreateView. The swipe callback built in onCreate reads it only when called, so
     * that callback must not fire before the view exists.
     */
    lateinit var viewPager: DeactivatableViewPager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state is checked before the arguments, and the arguments are the fallback. Null in
        // both means the unfiltered feed. These are read before the adapter is built, as its tabs
        // depend on them.
        tagFilter = savedInstanceState?.getParcelable(EXT_TAG) ?: arguments?.getParcelable(EXT_TAG)
        queryString = savedInstanceState?.getString(EXT_QUERY_STRING) ?: arguments?.getString(EXT_QUERY_STRING)

        // Lets the queue page turn pager swiping on or off.
        val shareQueueCallback = object : ShareQueueCallback {
            override fun shouldPagerSwipe(enabled: Boolean) {
                viewPager.shouldSwipe(enabled)
            }

        }
        viewPagerAdapter = ShareListContainerPagerAdapter(shareQueueCallback, childFragmentManager)

        Utils.log("wtf onCreate")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Utils.log("wtf onCreateView")
        val v = inflater.inflate(R.layout.fragment_share_list_container, container, false)
        viewPager = v!!.findViewById<View>(R.id.viewPager) as DeactivatableViewPager
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log("wtf onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        // Must run before initLayout so the restored selectedTabIndex is the value given to the
        // pager.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        initLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Utils.log("wtf onSaveInstanceState")
        super.onSaveInstanceState(outState)
        StateSaver.saveInstanceState(this, outState)
    }

    fun initLayout() {
        val inflater = layoutInflater
        // Inflated with no parent and then added to the toolbar, so the toolbar's addView supplies
        // its layout params.
        val actionbarContainer = inflater.inflate(R.layout.actionbar_container, null)
        view!!.findViewById<Toolbar>(R.id.toolbar).addView(actionbarContainer)

        val actionbarContainerView = view!!.findViewById<Toolbar>(R.id.toolbar)
        val actionbarLogo = actionbarContainerView.findViewById<View>(R.id.actionbarLogo) as ImageView

        val backIcon = actionbarContainerView.findViewById<View>(R.id.backIcon) as ImageView
        backIcon.onClick {
            activity?.onBackPressed()
        }

        // set up tabbar
        if (tagFilter == null && queryString == null) {
            // The main tab bar layout is used only for the unfiltered feed, matching the adapter's
            // three tabs. Filtered screens use the two-tab layout, so menu positions line up with
            // pager pages.
            tabbar = actionbarContainer.findViewById<View>(R.id.actionbarMainTabbar) as BottomNavigationViewEx
        } else {
            tabbar = actionbarContainer.findViewById<View>(R.id.actionbarNoTrendingTabbar) as BottomNavigationViewEx //without trending tab
        }

        tabbar?.visibility = View.VISIBLE
        tabbar?.apply {
            enableAnimation(false)
            enableShiftingMode(false)
            enableItemShiftingMode(false)
            setTextVisibility(true)
            setIconVisibility(false)
            setHapticFeedbackEnabled(false)
            setSoundEffectsEnabled(false)
            setTextSize(16f)
            itemHeight = activity.dip(50)

        }

        // A tag shows "#name" as the title with a back button. A query shows the query text and
        // hides the tab bar entirely. Otherwise the logo shows and the back button is hidden.
        if (tagFilter != null) {
            val actionBarTitle = view!!.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.actionbarTitle) as TextView
            actionBarTitle.text = "#" + tagFilter?.name
            actionBarTitle.visibility = View.VISIBLE
            actionbarLogo.visibility = View.GONE
            backIcon.visibility = View.VISIBLE
        } else if (queryString != null) {
            val actionBarTitle = view!!.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.actionbarTitle) as TextView
            actionBarTitle.text = queryString
            actionBarTitle.visibility = View.VISIBLE
            actionbarLogo.visibility = View.GONE
            backIcon.visibility = View.VISIBLE
            tabbar?.visibility = View.GONE

        } else {
            backIcon.visibility = View.GONE
            actionbarLogo.visibility = View.VISIBLE
        }

        viewPager.adapter = viewPagerAdapter
        viewPager.currentItem = selectedTabIndex
        // With at most three tabs, a limit of 2 keeps every page alive, so registeredFragments can
        // hold each visited page.
        viewPager.offscreenPageLimit = 2

        // Binding after the adapter and current item are set lets the tab bar start at the pager's
        // position.
        tabbar?.setupWithViewPager(viewPager)

        // Reselecting the current tab scrolls its list to the top. If the tab bar is missing, the
        // index is -1, no fragment is registered there, and nothing happens.
        tabbar?.setOnNavigationItemReselectedListener {
            val currentIndex = tabbar?.currentItem ?: -1
            val currentFragment = this@ShareListContainerFragment.viewPagerAdapter?.getRegisteredFragment(currentIndex)
            if (currentFragment is ShareListFragment) {
                currentFragment.scrollToTop()
            }
        }

        tabbar?.setOnNavigationItemSelectedListener {
            // Stores the menu position rather than the item id, so it matches the pager index.
            // Returning true accepts the selection.
            selectedTabIndex = tabbar?.getMenuItemPosition(it) ?: 0
            true
        }

        // Filtered screens always open on page 1, the latest sort in their two-tab list, and this
        // overrides the restored index applied above.
        if (tagFilter != null || queryString != null) {
            viewPager.currentItem = 1
        }
    }

    /**
     * Brings the current page back to a share after returning from elsewhere. Any given shares are
     * first merged into the page, and then the target is looked up. A target id of -1, or an id
     * that is not found, leaves the scroll unchanged. Only ShareListFragment pages are handled, so
     * the queue page returns early. getItem gives the registered instance if there is one, and
     * otherwise a new unattached fragment.
     */
    private fun scrollToLastreadShare(targetShareId: Int, addingShareList: List<Share>?) {
        val fragment = viewPagerAdapter?.getItem(viewPager.currentItem) as? ShareListFragment
                ?: return

        addingShareList?.let {
            fragment.addMissingShare(it)
        }

        var pos = fragment.findByShareId(targetShareId)
        if (targetShareId == -1 || pos == -1) {
            return
        }
        fragment.scrollToPosNonDelayed(pos)
    }

    /**
     * Each supported host activity exposes the same two re-entry fields. After use they are reset
     * to -1 and null, so a later resume does not scroll again.
     */
    override fun onResume() {
        super.onResume()
        Utils.log("activity is ->" + activity)
        if (activity is MainActivity) {
            val mainActivity = activity as MainActivity

            scrollToLastreadShare(mainActivity.onReenterTargetShareId, mainActivity.onReenterShareList)
            mainActivity.onReenterTargetShareId = -1
            mainActivity.onReenterShareList = null
        } else if (activity is ShareListActivity) {
            val shareListActivity = activity as ShareListActivity

            scrollToLastreadShare(shareListActivity.onReenterTargetShareId, shareListActivity.onReenterShareList)
            shareListActivity.onReenterTargetShareId = -1
            shareListActivity.onReenterShareList = null
        } else if (activity is BoardDetailsActivity) {
            val boardDetailsActivity = activity as BoardDetailsActivity

            scrollToLastreadShare(boardDetailsActivity.onReenterTargetShareId, boardDetailsActivity.onReenterShareList)
            boardDetailsActivity.onReenterTargetShareId = -1
            boardDetailsActivity.onReenterShareList = null

        }
    }

    /**
     * Forwards visibility to the page at the selected tab. The adapter may still be null if this
     * is called before onCreate, and a missing page returns early.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            val fragment = this.viewPagerAdapter?.getRegisteredFragment(this.selectedTabIndex) ?: return
            fragment.setUserVisibleHint(isVisibleToUser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // view pager adapter
    inner class ShareListContainerPagerAdapter(private val shareQueueCallback: ShareQueueCallback, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * Maps each pager position to the fragment now instantiated there. It is filled in
         * instantiateItem and cleared in destroyItem, so it holds only live pages.
         */
        private val registeredFragments = SparseArray<Fragment>()
        private var tabs: List<String>? = null

        init {
            // three tabs when neither tag nor query is set, otherwise two
            tabs = if (this@ShareListContainerFragment.tagFilter == null && this@ShareListContainerFragment.queryString == null) {
                listOf("熱門", "流行", "最新")
            } else {
                listOf("熱門", "最新")
            }
            this.notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return tabs?.size ?: 0
        }

        /**
         * Returns the live fragment when one is registered. Otherwise the tab label is mapped to a
         * sort key, and unknown labels fall back to latest. For example, unfiltered position 2
         * gives latest with no filter, which yields the queue fragment; filtered position 1 gives
         * latest, which yields a ShareListFragment carrying the filter.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = registeredFragments.get(position)
            if (fragment != null) {
                return fragment
            }
            val sortBy = when (tabs!![position]) {
                "熱門" -> "hot"
                "流行" -> "trending"
                "最新" -> "latest"
                else -> "latest"
            }
            if (sortBy == "latest" && this@ShareListContainerFragment.tagFilter == null && this@ShareListContainerFragment.queryString == null) {
                return ShareQueue2Fragment.newInstance(shareQueueCallback)
            } else {
                return ShareListFragment.newInstance(queryString, tagFilter, sortBy)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The super call may return a fragment restored by the FragmentManager instead of one
            // made by getItem, so registering here covers both cases.
            val fragment = super.instantiateItem(container, position) as Fragment
            registeredFragments.put(position, fragment)
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removed before the super call so the map never points at a page being destroyed.
            registeredFragments.remove(position)
            super.destroyItem(container, position, `object`)
        }

        /**
         * Returns null for positions with no live page.
         */
        fun getRegisteredFragment(position: Int): Fragment? {
            try {
                return registeredFragments.get(position)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                return null
            }

        }

    }

    companion object {
        /**
         * The same keys are used for arguments and saved state, and onCreate checks both.
         */
        val EXT_QUERY_STRING = "query_str"
        val EXT_TAG = "tag"
        private val tag = "main_fragment"

        /**
         * Only one filter is stored. A non-null query wins and the tag is then dropped. When both
         * are null the bundle is empty, which gives the unfiltered feed.
         */
        fun newInstance(queryString: String?, tag: Tag?): ShareListContainerFragment {
            val fragment = ShareListContainerFragment()
            val bundle = Bundle()
            if (queryString != null) {
                bundle.putString(EXT_QUERY_STRING, queryString)
            } else if (tag != null) {
                bundle.putParcelable(EXT_TAG, tag)
            }
            fragment.arguments = bundle
            return fragment

        }
    }
}
