/*
 * Hosts a search screen built on a MaterialSearchView, where typing passes the text to a
 * SearchAdapter and, after a short pause, asks TagApi for matching tags that fill the suggestion
 * list. Submitting the query or tapping the first suggestion row opens ShareListActivity with the
 * typed text, while tapping any other row opens it with that row's tag. The single Handler and
 * Runnable pair is shared state that lets each keystroke cancel the lookup scheduled by the one
 * before it.
 */
package com.garnedex.whatscap2.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.adapter.SearchAdapter
import com.garnedex.whatscap2.api.general.TagApi
import com.garnedex.whatscap2.api.general.TagSearchResponse
import com.garnedex.whatscap2.model.Tag
import com.miguelcatalan.materialsearchview.MaterialSearchView

import kotlinx.android.synthetic.main.activity_search.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class SearchActivity : AppCompatActivity() {

    lateinit var adapter : SearchAdapter
    lateinit var searchTextView : EditText
    lateinit var backBtn : ImageButton
    lateinit var suggestionsListview : ListView

    /**
     * One Handler and Runnable are kept for the activity's lifetime so removeCallbacks can match
     * the exact Runnable posted earlier; creating a new Runnable per keystroke would leave older
     * lookups pending.
     */
    private val searchHandler = Handler()
    private val searchRunnable = Runnable { searchTag() }
    fun getSearchHandler() : Handler {return searchHandler}
    fun getSearchRunnable() : Runnable {return searchRunnable}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Passing 0 as the enter animation shows this screen with no animation of its own, while
        // the outgoing screen plays activity_search_up.
        overridePendingTransition(0,R.anim.activity_search_up)

        initLayout()
    }

    fun initLayout() {

        searchTextView = searchView.findViewById(R.id.searchTextView) as EditText
        searchTextView.leftPadding = dip(55)

        backBtn = searchView.findViewById(R.id.action_up_btn) as ImageButton
        backBtn.onClick { finish() }

        suggestionsListview = searchView.findViewById(R.id.suggestion_list) as ListView
        suggestionsListview.setDivider(ColorDrawable(Color.parseColor("#eeeeee")))
        suggestionsListview.dividerHeight = dip(0.5f)

        val topBarLayout = searchView.findViewById(R.id.search_top_bar) as RelativeLayout
        topBarLayout.getChildAt(4).setBackgroundColor(Color.parseColor("#000000"))

        searchView.setVoiceSearch(true)

        // The search bar is opened right away, and the false argument skips its reveal animation.
        searchView.showSearch(false)
        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })

        searchView.setOnQueryTextListener(object: MaterialSearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                startActivity<ShareListActivity>(ShareListActivity.EXT_SEARCH_TXT to searchTextView.text.toString())
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Cancelling first means a lookup scheduled for older text is dropped; typing "ca"
                // and then "cat" within 200 ms runs only one search, for "cat".
                getSearchHandler().removeCallbacks(getSearchRunnable())
                adapter.setSearchText(newText)
                adapter.notifyDataSetChanged()
                // Empty text clears the results and hides the list instead of scheduling a search
                // for an empty string.
                if (newText.isEmpty()) {
                    adapter.clear()
                    searchView.dismissSuggestions()
                } else {
                    searchView.showSuggestions()
                    // debounce tag lookups while typing
                    getSearchHandler().postDelayed(getSearchRunnable(), 200)
                }
                return false
            }
        })

        // The adapter is created after the query listener above is registered; that listener reads
        // it only when a text event fires.
        adapter = SearchAdapter(this)
        adapter.listener = (object: SearchAdapter.SearchTagListener {
            override fun onClickTagAutoComplete(tagName: String) {
                searchTextView.setText(tagName)
                searchTextView.setSelection(tagName.length)
            }
        })

        searchView.setAdapter(adapter)

        searchView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row 0 is handled as a plain-text search on whatever is in the box, the same as
                // onQueryTextSubmit; every other row is turned into a tag through adapter.getItem.
                if(position == 0) {
                    startActivity<ShareListActivity>(ShareListActivity.EXT_SEARCH_TXT to searchTextView.text.toString())
                } else {
                    val selectedTag = adapter.getItem(position)
                    startActivity<ShareListActivity>(ShareListActivity.EXT_TAG to selectedTag)
                }
            }
        })
    }

    fun searchTag() {
        // The text is read when the delayed Runnable runs, not at the keystroke that scheduled it,
        // so the search always uses the latest input.
        TagApi.search(searchTextView.text.toString(), 0, object : TagSearchResponse {
            override fun onSuccess(query: String, items: List<Tag>) {
                // Results are applied inside runOnUiThread so the adapter is changed only on the
                // main thread, whatever thread the response arrives on.
                runOnUiThread {
                    adapter.setTags(items.toMutableList())
                }
            }
        })
    }
}
