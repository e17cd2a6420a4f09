/*
 * Hosts a back stack of picker fragments that starts with a board list; clicking a board pushes a
 * grid fragment for that board on top. Each pushed fragment gets a tag of its class name plus the
 * current time, and that same tag names its back-stack entry, so the back-stack listener and the
 * restore path can find the visible fragment and retitle the toolbar. Titling goes updateTitle,
 * which maps the fragment type to a mode in currentMode, then setCurrentDisplayMode, which picks
 * the text from that field.
 */
package com.garnedex.whatscap2.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ReplyShareAttachmentGirdFragment
import com.garnedex.whatscap2.activity.fragment.ReplyShareAttatchmentBoardFragment
import com.garnedex.whatscap2.model.Board

import org.jetbrains.anko.sdk25.coroutines.onClick

class ReplyShareBoardPickerActivity : AppCompatActivity(),
        ReplyShareAttatchmentBoardFragment.BoardClickListener{


    lateinit var toolbarTitle: TextView
    lateinit var boardFragment : ReplyShareAttatchmentBoardFragment

    /**
     * -1 means no known fragment type; updateTitle writes this before calling
     * setCurrentDisplayMode, which reads the field.
     */
    private var currentMode = -1
    private var isBoardMode = false

    companion object {
        private const val DISPLAY_MODE_BOARD = 27015
        private const val DISPLAY_MODE_MEDIA = 27016
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_picker)

        // Keep the toolbar title in sync with the fragment on top of the back stack
        supportFragmentManager.addOnBackStackChangedListener {
            // After the last entry is popped the count is 0 and there is no fragment to title, so
            // the lookup is skipped.
            if(supportFragmentManager.backStackEntryCount > 0) {
                val backstack = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
                val fragmentTag = backstack.name
                updateTitle(supportFragmentManager.findFragmentByTag(fragmentTag))
            }

        }
        findViewById<ImageView>(R.id.cancelBtn).onClick {
            finish()
        }

        toolbarTitle = findViewById(R.id.toolBarTitle) as TextView

        // Only on a fresh start; after recreation the fragment manager has restored the fragments,
        // and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            boardFragment = ReplyShareAttatchmentBoardFragment()

            addFragment(boardFragment)
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            // Fragments were restored; reuse them and show the title of the top one
            (supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(0).name)
                    as? ReplyShareAttatchmentBoardFragment)?.let { boardFragment = it }
            // Entry 0 is the first fragment added (the board list), while the last entry is the
            // one on screen and decides the title.
            val top = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            updateTitle(supportFragmentManager.findFragmentByTag(top.name))
        }
    }

    fun setCurrentDisplayMode(mode: Int) {
        // Derived from currentMode, so it is true only while a board fragment is on top.
        isBoardMode = currentMode == DISPLAY_MODE_BOARD

        // An unrecognised fragment leaves currentMode at -1, which yields an empty title.
        toolbarTitle.text = when (currentMode) {
            DISPLAY_MODE_BOARD -> "選擇收藏夾"
            DISPLAY_MODE_MEDIA -> {
                "選擇 CAP 圖"
            }
            else -> ""
        }
    }

    override fun onBoardClick(board: Board) {
        addFragment(ReplyShareAttachmentGirdFragment.newShareListInstance(board))
    }

    fun addFragment(frag: Fragment) {
        // The millisecond suffix keeps tags distinct when the same fragment class is pushed twice
        // in a row.
        val tag = frag.javaClass.simpleName + System.currentTimeMillis()
        supportFragmentManager.beginTransaction()
                .add(R.id.container, frag, tag)
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .addToBackStack(tag)
                .commit()

        // The title is set right away because commit runs later; the back-stack listener sets it
        // again once the commit lands.
        updateTitle(frag)
    }

    fun updateTitle(target: Fragment) {
        currentMode = when (target) {
            is ReplyShareAttatchmentBoardFragment -> DISPLAY_MODE_BOARD
            is ReplyShareAttachmentGirdFragment -> DISPLAY_MODE_MEDIA
            else -> -1
        }

        setCurrentDisplayMode(currentMode)
    }

    override fun onBackPressed() {
        // One entry means only the board list is left; popping it would empty the container, so
        // the activity closes instead.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }
}
