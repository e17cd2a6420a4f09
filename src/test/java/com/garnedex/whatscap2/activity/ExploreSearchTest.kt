/*
 * Exercises the explore tab's directory, the tags on feed rows and the search screen, each of
 * which ends in a ShareListActivity opened for a tag or for text. Every step waits on visible text
 * through withText, because the lists fill from the stub server on worker threads. next then
 * builds the started activity from its intent, so the feed that activity shows can be checked.
 */
package com.garnedex.whatscap2.activity

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.model.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import start.Screens.withText

/** The explorer tab, search and the tag or text feeds they open. */
class ExploreSearchTest : KotlinJobTest() {
    @Test
    fun exploreDirectoriesOpensATagFeed() {
        val main = startMain()
        main.findViewById<View>(R.id.action_explore).performClick()
        val root = main.window.decorView
        idleUntil { withText(root, "動物").isNotEmpty() }
        // Tapping a top directory entry shows its sub-entries, which appear only after the server
        // answers.
        withText(root, "動物").first().performClick()
        idleUntil { withText(root, "貓").isNotEmpty() }
        withText(root, "貓").last().performClick()
        val list = next(main, ShareListActivity::class.java)
        // The chosen tag travels as a Parcelable extra, and its name must match the tapped entry.
        assertEquals("貓", list.intent.getParcelableExtra<Tag>(ShareListActivity.EXT_TAG)!!.name)
        idleUntil { withText(list.window.decorView, "今日隻貓又瞓咗成日").isNotEmpty() }
        main.onBackPressed() // out of 動物, back at the root
        idleUntil { withText(root, "美食").isNotEmpty() }
    }

    @Test
    fun aFeedRowsTagOpensItsFeed() {
        val main = startMain()
        val root = main.window.decorView
        idleUntil { withText(root, "今日隻貓又瞓咗成日").isNotEmpty() }
        // The first view showing that tag on the feed is taken.
        withText(root, "搞笑").first().performClick()
        val list = next(main, ShareListActivity::class.java)
        val feed = list.window.decorView
        // On the tag's feed the tag appears with a # in front, exactly once.
        assertEquals(1, withText(feed, "#搞笑").size)
        list.findViewById<View>(R.id.actionbarNoTrendingTabbar).findViewById<View>(R.id.tab_hot).performClick()
        // After the switch to the hot tab, that share appears on both the hot and the latest page,
        // hence a count of 2; a share without the tag must not appear at all.
        idleUntil("the hot and latest pages") { withText(feed, "長圖：一日嘅行程").size == 2 }
        assertTrue(withText(feed, "狗狗第一次去海灘").isEmpty())
    }

    @Test
    fun searchSuggestsTagsAndSearchesText() {
        val main = startMain()
        main.findViewById<View>(R.id.action_explore).performClick()
        idleUntil { withText(main.window.decorView, "動物").isNotEmpty() }
        // The search tab's toolbar is what opens SearchActivity.
        main.pagerAdapter.getRegisteredFragment(MainActivity.TAB_SEARCH).view!!.findViewById<View>(R.id.toolbar).performClick()
        val search = next(main, SearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.searchTextView)
        field.setText("搞")
        val suggestions = search.findViewById<ListView>(R.id.suggestion_list)
        idleUntil("tag suggestions") { withText(suggestions, "搞笑").isNotEmpty() }
        rowOf(withText(suggestions, "搞笑").first()).findViewById<View>(R.id.autoFillTextBtn).performClick() // the arrow fills it in
        // Filling in the field brings a fresh suggestion row that also carries the tag's share
        // count.
        idleUntil("the tag filled in") { field.text.toString() == "搞笑" && withText(suggestions, "2 圖").isNotEmpty() }
        // Clicks the list item at position 1, with id 1, which must open the tag feed for the
        // filled-in tag.
        suggestions.performItemClick(null, 1, 1)
        assertEquals("搞笑", next(search, ShareListActivity::class.java).intent.getParcelableExtra<Tag>(ShareListActivity.EXT_TAG)!!.name)

        field.setText("拉麵")
        // The keyboard's search action on the field runs a text search instead of choosing a tag.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = next(search, ShareListActivity::class.java)
        idleUntil { withText(list.window.decorView, "自製拉麵").isNotEmpty() }
        // Exactly one view in the result feed has exactly the searched text.
        assertEquals(1, withText(list.window.decorView, "拉麵").size)
    }
}
