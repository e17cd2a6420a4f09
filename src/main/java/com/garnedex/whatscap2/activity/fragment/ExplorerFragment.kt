/*
 * Drives a drill-down browser over the directory tree held in Config. Each level is a fresh
 * DirectoryListFragment swapped into the container, with this fragment as its click listener.
 * Opening a subdirectory pushes the parent onto directoryStack, and leaving pops it and redisplays
 * that list. The toolbar switches between a root bar that opens SearchActivity and a titled bar
 * with a back arrow.
 */
package com.garnedex.whatscap2.activity.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.SearchActivity
import com.garnedex.whatscap2.activity.ShareListActivity
import com.garnedex.whatscap2.core.Config
import com.garnedex.whatscap2.model.Directory
import com.garnedex.whatscap2.model.DirectoryTag
import com.garnedex.whatscap2.model.SubDirectory
import com.evernote.android.state.StateSaver

import java.io.Serializable

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class ExplorerFragment : Fragment(), AnkoLogger, DirectoryListOnClickListener {

    /**
     * Stack of parent levels with the top at index 0; empty means the root listing is showing.
     */
    private val directoryStack = ArrayList<DirectoryObject>()
    lateinit var originalBarView: View
    lateinit var directoryBarView: View

    companion object {
        private val tag = "explorer_fragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(2131427402, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        StateSaver.restoreInstanceState(this, savedInstanceState)
        // Since retainInstance keeps this instance, a stale stack could survive; parseData always
        // shows the root, so the stack is reset to match.
        directoryStack.clear()
        initToolbarLayouts()
        parseData()
    }

    fun initToolbarLayouts() {
        originalBarView = layoutInflater.inflate(R.layout.actionbar_explorer, null)
        directoryBarView = layoutInflater.inflate(2131427357, null)
        // Zero insets let the inflated bars span the full toolbar width.
        view.findViewById<Toolbar>(R.id.toolbar).setContentInsetsAbsolute(0, 0)
        restoreToolbar()
    }

    fun restoreToolbar() {
        view.findViewById<Toolbar>(R.id.toolbar).removeAllViews()
        view.findViewById<Toolbar>(R.id.toolbar).addView(originalBarView)
        view.findViewById<Toolbar>(R.id.toolbar).onClick {
            activity?.startActivity<SearchActivity>()
            activity?.overridePendingTransition(0, 0)
        }
    }

    fun replaceDirectoryBar(title: String) {
        view.findViewById<Toolbar>(R.id.toolbar).removeAllViews()
        (directoryBarView.findViewById<View>(R.id.title) as TextView).text = title
        (directoryBarView.findViewById<View>(R.id.toolbarBackArrow) as ImageView).onClick {
            escapeDirectory()
        }
        view.findViewById<Toolbar>(R.id.toolbar).addView(directoryBarView)
        // Replaces the search click handler with a no-op while inside a directory
        view.findViewById<Toolbar>(R.id.toolbar).onClick {
        }
    }

    fun accessDirectory(dir: List<Directory>, dirName: String, forward: Boolean) {
        val args = Bundle()
        args.putSerializable("data", dir as Serializable)
        args.putString("name", dirName)
        val fr = DirectoryListFragment()
        fr.arguments = args
        fr.setListener(this)
        val transaction = fragmentManager?.beginTransaction()

        // Only escapeDirectory passes false, to get the return animation pair.
        if (forward) {
            transaction?.setCustomAnimations(2130771985, 2130771986)
        } else {
            transaction?.setCustomAnimations(2130771984, 2130771987)
        }

        // No addToBackStack, so back navigation is tracked only by directoryStack, not by the
        // fragment manager.
        transaction?.replace(R.id.container, fr)
        transaction?.commit()
    }

    fun escapeDirectory() {
        // Example: root, then A, then B pushes root and then A. One escape pops A, shows A's list
        // and keeps the bar titled A. A second escape pops root and restores the search bar.
        val activeDirectory = popDirectory()
        val activeDirectoryName = activeDirectory.dirName
        accessDirectory(activeDirectory.dirList, activeDirectoryName, false)
        if (isRootDirectory()) {
            restoreToolbar()
        } else {
            replaceDirectoryBar(activeDirectoryName)
        }
    }

    fun parseData() {
        activity?.runOnUiThread {
            // The !! throws if Config has no directory list yet.
            accessDirectory(Config.directoryList!!.toList(), "%ROOT%", true)
        }
    }

    fun pushDirectory(dir: List<Directory>, dirName: String) {
        directoryStack.add(0, DirectoryObject(dirName, dir))
    }

    fun popDirectory(): DirectoryObject {
        // Throws on an empty stack; invokeBackPress checks isRootDirectory before calling
        // escapeDirectory.
        val dir = directoryStack[0]
        directoryStack.remove(dir)
        return dir
    }

    fun isRootDirectory() = directoryStack.size == 0

    fun invokeBackPress(): Boolean {
        // Returns true when it consumed back by climbing one level, and false at the root so the
        // caller handles back itself.
        return if (!isRootDirectory()) {
            escapeDirectory()
            true
        } else {
            false
        }
    }

    override fun onTagClick(tag: DirectoryTag, position: Int) {
        activity?.startActivity<ShareListActivity>(ShareListActivity.EXT_TAG to tag.item!!)
    }

    override fun onDirClick(parentName: String, parent: List<Directory>, dir: SubDirectory, position: Int) {
        replaceDirectoryBar(dir.name)
        // The parent is pushed before navigating so escapeDirectory can return to it.
        pushDirectory(parent, parentName)
        accessDirectory(dir.children, dir.name, true)
    }

    /**
     * One saved level: the name shown in the bar and the list redisplayed on return.
     */
    data class DirectoryObject(val dirName: String, val dirList: List<Directory>)
}
