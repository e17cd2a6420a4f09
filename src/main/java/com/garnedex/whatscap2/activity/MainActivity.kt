/*
 * Hosts the main screen: a five-page pager driven by a bottom navigation bar, plus the flows
 * started from it for login, creating a share, adding to a board and returning from a share
 * detail. onCreate restores the two @State fields, builds the pager and its listener in
 * initLayout, then may show one interstitial ad. A tab tap either switches pages or starts another
 * activity, and that activity's result comes back through onActivityResult, which uploads a new
 * share, shows a snackbar, restarts after login or stores the share to reenter. The inner adapter
 * keeps a position-to-fragment map that onBackPressed and the profile refresh depend on.
 */
package com.garnedex.whatscap2.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.app.AppCompatActivity
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ExplorerFragment
import com.garnedex.whatscap2.activity.fragment.ProfileFragment
import com.garnedex.whatscap2.activity.fragment.SettingsFragment
import com.garnedex.whatscap2.activity.fragment.ShareListContainerFragment
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareCreateResponse
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Config
import com.garnedex.whatscap2.core.Constants
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.CustomSnackBar
import com.crashlytics.android.Crashlytics
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.pixelad.AdControl
import com.pixelad.mediation.PMAdmobDFPMediator

import io.fabric.sdk.android.Fabric

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

class MainActivity : AppCompatActivity() {

    /**
     * StateSaver restores this before initLayout; -1 means nothing was restored, and onCreate then
     * sets it to the main menu id.
     */
    @State
    var selectedMenuItem: Int = -1
    /**
     * Written by the navigation listener and by state restore; onBackPressed branches on it.
     */
    @State
    var selectedTabIndex: Int = 0
    /**
     * Filled from a share-detail result with the share to return to; stays -1 until such a result
     * arrives.
     */
    var onReenterTargetShareId: Int = -1
    var onReenterShareList: List<Share>? = null

    lateinit var pagerAdapter: ViewPagerAdapter
    /**
     * Set both when the adapter builds a profile page and when it instantiates one, so
     * onActivityResult can ask it to refresh boards; null while no profile page exists.
     */
    var profileFragment: ProfileFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before initLayout so the restored selectedTabIndex is the value handed to the
        // pager.
        StateSaver.restoreInstanceState(this, savedInstanceState)

        setContentView(R.layout.activity_main)
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
        initLayout()

        if (selectedMenuItem == -1) {
            selectedMenuItem = R.id.action_main
        }

        Fabric.with(this, Crashlytics())

        // The flags are checked in order, so when both are on, only the AdMob interstitial runs.
        if (Config.admobInterstital) {
            execAdmobFullScreen()
        } else if (Config.pixelInterstital) {
            execPixelFullScreen()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        StateSaver.saveInstanceState(this, outState)
    }

    fun initLayout() {

        bottomNavigation.enableAnimation(false)
        bottomNavigation.enableShiftingMode(false)
        bottomNavigation.enableItemShiftingMode(false)
        bottomNavigation.setTextVisibility(false)
        bottomNavigation.setIconSize(26f, 26f)
        bottomNavigation.itemHeight = bottomNavigation.context.dip(48)
        bottomNavigation.setIconsMarginTop(bottomNavigation.context.dip(11))
        bottomNavigation.isHapticFeedbackEnabled = false
        bottomNavigation.isSoundEffectsEnabled = false

        pagerAdapter = ViewPagerAdapter(supportFragmentManager)

        mainViewPager.adapter = pagerAdapter
        mainViewPager.currentItem = selectedTabIndex
        // With five pages, a limit of 5 keeps every page alive, so the adapter's registered
        // fragments stay available to onBackPressed.
        mainViewPager.offscreenPageLimit = 5

        bottomNavigation.setupWithViewPager(mainViewPager)
        // Returning false keeps the bar's current item highlighted, so the create tab never shows
        // as selected, and neither does profile while logged out.
        bottomNavigation.setOnNavigationItemSelectedListener {
            val position = bottomNavigation.getMenuItemPosition(it)

            var result: Boolean
            // The create tab has only a placeholder page; a tap starts the image picker flagged
            // for share creation, or login first, and the result comes back through
            // onActivityResult.
            if (position == TAB_CREATE_SHARE) {
                if (App.isLoggingIn()) {
                    // when user want to create a new share
                    val bundle = Bundle().apply {
                        putBoolean("isCreateShare", true)
                    }
                    val intent = Intent(applicationContext, ImagePickerActivity::class.java).apply {
                        putExtras(bundle)
                    }
                    startActivityForResult(intent, REQEUST_CREATE_SAHRE)
                } else {
                    startActivityForResult<LoginActivity>(REQUEST_LOGIN)
                }

                result = false
            } else {

                // Only tabs other than profile move the pager here; a logged-out profile tap opens
                // login, and a successful login restarts the app through recreate.
                if (position == TAB_PROFILE) {
                    if (!App.isLoggingIn()) {
                        startActivityForResult<LoginActivity>(REQUEST_LOGIN)
                        return@setOnNavigationItemSelectedListener false
                    }
                } else {
                    mainViewPager.currentItem = position
                }
                // Only a tab that opens its page becomes the selected one, which back reads.
                selectedTabIndex = position
                result = true
            }


            result
        }

        // Runs after the restored index was applied, so the pager always opens on the shares page.
        mainViewPager.currentItem = TAB_SHARES
    }

    /**
     * Builds a new interstitial on each call and shows it as soon as it loads; the request carries
     * null extras for the PMAdmobDFPMediator custom event.
     */
    private fun execAdmobFullScreen() {
        val ad = InterstitialAd(this)
        ad.adUnitId = Constants.ADMOB_INTERSTITIAL_UNITID
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                ad.show()
            }
        }

        ad.loadAd(
                AdRequest.Builder()
                        .addCustomEventExtrasBundle(PMAdmobDFPMediator::class.java, null)
                        .build()
        )
    }

    /**
     * Only sets the slot id and the listener; the ad view is shown once loading completes, and a
     * load failure is only logged.
     */
    private fun execPixelFullScreen() {
        adControlView.sid = Constants.ADCONTROL_CRAZY_SID
        adControlView.setOnPMAdListener(object : AdControl.OnPMAdListener {
            override fun onAdLoadCompleted() {
                adControlView.showAd()
            }

            override fun onFailedToLoad(e: Exception) {
                Utils.log(e)
            }

            override fun onBrowserClosed() {
            }

            override fun onFeedCompleted() {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker returns image paths, caption and tags under the INTENT_* keys; a cancelled
        // result or one without data does nothing.
        if (requestCode == REQEUST_CREATE_SAHRE) {
            if (resultCode == RESULT_OK && data != null) {
                val images = data.getStringArrayListExtra(INTENT_IMAGES)
                val caption = data.getStringExtra(INTENT_CAPTION)
                val tags = data.getStringArrayListExtra(INTENT_TAGS)

                startCreateShare(images, caption, tags)
            }
        } else if (requestCode == REQUEST_ADD_TO_BOARD) {
            // Both result codes show a success snackbar; only RESULT_CREATED_AND_ADDED also flags
            // the profile page to reload its boards, and only if that page exists.
            if (resultCode == RESULT_CREATED_AND_ADDED || resultCode == RESULT_ADDED) {
                CustomSnackBar(this.getSnackBarContainer(), applicationContext, CustomSnackBar.BAR_SUCCESS, CustomSnackBar.BAR_as_SHORT).apply {
                    this.setMessageText(resources.getString(R.string.successfully_inserted))
                }.show()

                if (resultCode == RESULT_CREATED_AND_ADDED) {
                    this.profileFragment?.let {
                        this.profileFragment?.toggleShouldRefreshBoards(true)
                    }
                }
            }
        } else if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                // recreate is overridden below to relaunch the app's launch intent, so every tab
                // is rebuilt with the logged-in state.
                this.recreate()
            }
        } else if (requestCode == REQUEST_DETAIL_SHARE && resultCode == RESULT_OK) {
            // Assumes the detail screen returns data with RESULT_OK; the id falls back to 0 if the
            // extra is missing.
            onReenterTargetShareId = data!!.getIntExtra("targetShareId", 0)
            onReenterShareList = data.getSerializableExtra("shareList") as List<Share>

            Utils.log("[MainActivity REENTER] targetShareId->$onReenterTargetShareId, onReenterShareList->${onReenterShareList?.size}")
        }
    }

    /**
     * The progress view shows the first image before the upload starts, so images must not be
     * empty. Both callbacks go through runOnUiThread so that views are touched on the main thread,
     * whatever thread calls back. On success the snackbar stays until it is dismissed.
     */
    fun startCreateShare(images: ArrayList<String>, caption: String?, tags: ArrayList<String>) {
        createShareProgress.setImage(File(images[0]))

        ShareApi.createShare(images, caption, tags, object : ShareCreateResponse {
            override fun onSuccess(share: Share) {
                runOnUiThread {
                    // success progress bar
                    createShareProgress.success()

                    CustomSnackBar(this@MainActivity.getSnackBarContainer(), applicationContext, CustomSnackBar.BAR_SUCCESS, CustomSnackBar.BAR_as_STAY).apply {
                        this.setMessageText(resources.getString(R.string.upload_completed))
                    }.show()
                }
            }

            override fun onError(error: ApiError) {
                runOnUiThread {
                    // api error
                    createShareProgress.error()
                }
            }
        })
    }

    fun getSnackBarContainer(): View {
        return snackbarContainer
    }

    /**
     * CLEAR_TOP with NEW_TASK starts the launch activity fresh, and finish closes this instance.
     */
    override fun recreate() {
        val intent = baseContext.packageManager
                .getLaunchIntentForPackage(baseContext.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Settings and profile return to the shares page. Search first lets the explorer page handle
     * back and falls back to shares when it returns false. Any other index gets the default back
     * behaviour.
     */
    override fun onBackPressed() {
        Utils.log(selectedTabIndex)
        if (selectedTabIndex == TAB_SETTINGS || selectedTabIndex == TAB_PROFILE) {
            mainViewPager.currentItem = TAB_SHARES
        } else if (selectedTabIndex == TAB_SEARCH) {
            // Position 1 is TAB_SEARCH; the cast needs that page to be registered, and the
            // offscreen limit of 5 keeps it instantiated.
            val explorerFragment: ExplorerFragment = pagerAdapter.getRegisteredFragment(1) as ExplorerFragment
            if (!explorerFragment.invokeBackPress()) {
                mainViewPager.currentItem = TAB_SHARES
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * FragmentStatePagerAdapter can restore pages without calling getItem, so page fragments are
     * tracked in instantiateItem.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val registeredFragments: SparseArray<Fragment> = SparseArray()
        private val tabs: List<String> = listOf("home", "explore", "create", "profile", "notify")

        /**
         * The adapter calls this only when it has no fragment for the position; the create tab, a
         * logged-out profile and any unknown position get an empty Fragment.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                TAB_SHARES -> ShareListContainerFragment()
                TAB_SEARCH -> ExplorerFragment()
                TAB_CREATE_SHARE -> Fragment()
                TAB_SETTINGS -> SettingsFragment()
                TAB_PROFILE -> {
                    if (App.isLoggingIn()) {
                        profileFragment = ProfileFragment()
                        profileFragment!!
                    } else {
                        Fragment()
                    }
                }
                else -> Fragment()
            }

        }

        /**
         * The tab names are used only for their count, which gives five pages matching TAB_SHARES
         * through TAB_SETTINGS.
         */
        override fun getCount(): Int {
            return tabs.size
        }

        // Register the fragment for the position when it is instantiated
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            registeredFragments.put(position, fragment)
            // Also catches a profile page restored without getItem, so profileFragment points at
            // the live page.
            if (fragment is ProfileFragment) {
                profileFragment = fragment
            }
            return fragment
        }

        // Unregister when the fragment is destroyed
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            registeredFragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        // accessor that returns the fragment for a position
        fun getRegisteredFragment(position: Int): Fragment {
            // Callers need the position to be currently instantiated, since SparseArray.get has no
            // entry otherwise.
            return registeredFragments.get(position)
        }
    }

    companion object {
        val TAB_SHARES = 0
        val TAB_SEARCH = 1
        val TAB_CREATE_SHARE = 2
        val TAB_PROFILE = 3
        val TAB_SETTINGS = 4

        /**
         * The request codes are 1, 1024, 512 and 2048, so each request is told apart in
         * onActivityResult.
         */
        val REQEUST_CREATE_SAHRE = 1
        val REQUEST_LOGIN = 1 shl 10

        /**
         * REQUEST_ADD_TO_BOARD is const and therefore inlined, so these get 513 and 514 even
         * though they are declared above it. Both come back as result codes for that request.
         */
        val RESULT_ADDED = REQUEST_ADD_TO_BOARD + 1
        val RESULT_CREATED_AND_ADDED = REQUEST_ADD_TO_BOARD + 2 // return with refreshBoards flag

        private val INTENT_TAGS = "tags"
        private val INTENT_IMAGES = "images"
        private val INTENT_CAPTION = "caption"

        const val REQUEST_ADD_TO_BOARD = 1 shl 9
        val REQUEST_DETAIL_SHARE = 1 shl 11
    }
}
