/*
 * Shows tag suggestions in a RecyclerView where row 0 holds the user's current query and the rows
 * after it hold tag names. The caller sets the query with updateQuery, then passes matching tags
 * to feed, which rebuilds the list behind that query; clear empties it. Both row kinds report taps
 * to the shared TagSuggestionListener, and only tag rows also offer an auto-complete action.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.model.Tag
import org.jetbrains.anko.sdk25.coroutines.onClick

class TagSuggestionAdapter(private val appContext: Context, listener: TagSuggestionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Position 0 is the query text and positions 1 onward are tag names; feed and clear replace
     * the list, while updateQuery edits it in place.
     */
    private var itemList = ArrayList<String>()
    private val callback = listener
    companion object
    {
        // getItemViewType returns the first constant for position 0 and the second for every other
        // position, and onCreateViewHolder picks the holder class from it.
        private const val TYPE_AS_USER_INPUT  = 1000
        private const val TYPE_AS_SEARCH_TAG  = 2000

        // Tint shared by both holder kinds for the row icon.
        val colorGreen = Color.parseColor("#02b875")

        fun getInstance(context: Context, listener: TagSuggestionListener) = TagSuggestionAdapter(context, listener)
    }


    /* ------------------------------------------ As RecyclerView.Adapter ------------------------------------------ */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if (viewType == TYPE_AS_USER_INPUT)
            return AsUserInputItemViewHolder(appContext, parent, callback)
        else
            return StandardTagItemViewHolder(appContext, parent, callback)
    }

    override fun getItemViewType(position: Int): Int = if(position == 0) TYPE_AS_USER_INPUT else TYPE_AS_SEARCH_TAG

    override fun getItemCount() = itemList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Must stay in step with getItemViewType: the cast holds only because position 0 was
        // created as AsUserInputItemViewHolder.
        if(position == 0)
        {
            (holder as TagSuggestionAdapter.AsUserInputItemViewHolder).feed(itemList[position], position)
        }
        else
        {
            (holder as TagSuggestionAdapter.StandardTagItemViewHolder).feed(itemList[position], position)
        }
    }

    /* ------------------------------------------ As new Adapter ------------------------------------------ */
    fun feed(data: List<Tag>)
    {
        val list = transferToString(data)

        // insert the item 1 store in this Adapter
        if(itemList.size > 0)
        {
            // If no query has been set yet, the tags are discarded and nothing redraws. Example:
            // list ["ca"] with tags cat, car becomes ["ca", "cat", "car"], and earlier suggestions
            // are dropped.
            list.add(0, itemList[0])
            itemList = list
            notifyDataSetChanged()
        }
    }

    fun updateQuery(query: String)
    {
        // render first query output
        if(itemList.isNotEmpty())
            // Only the query slot changes, so the current suggestions stay until the next feed.
            itemList[0] = query
        else
            itemList = arrayListOf(query)
        notifyDataSetChanged()
    }

    fun clear()
    {
        // Afterwards feed ignores data until updateQuery puts a query back in slot 0.
        itemList = ArrayList<String>()
        notifyDataSetChanged()
    }

    /* ------------------------------------------ utils ------------------------------------------ */
    fun transferToString(data: List<Tag>): ArrayList<String>
    {
        // Keeps input order and duplicates; an empty input leaves only the query row after feed.
        var list = ArrayList<String>()
        data.forEach{
            list.add(it.name)
        }
        return list
    }

    /**
     * Binds a tag row: green icon, visible auto-fill button, and taps that report the row's title.
     */
    class StandardTagItemViewHolder(appContext: Context, parent: ViewGroup, val callback: TagSuggestionListener)
                                    : RecyclerView.ViewHolder(parent.inflate(2131427474))
    {
        private val indicatorImage  = itemView.findViewById<View>(R.id.typeIcon) as ImageView
        private val autoFillButton  = itemView.findViewById<View>(R.id.autoFillTextBtn) as ImageView
        private val content         = itemView.findViewById<View>(R.id.searchText) as TextView
        private val context         = appContext

        fun feed(title: String, position: Int)
        {
            (itemView.findViewById<View>(R.id.noOfShare) as TextView).visibility = View.GONE // disable

            content.text = title

            indicatorImage.setColorFilter(colorGreen)
            indicatorImage.setImageResource(2131230925)

            autoFillButton.visibility = View.VISIBLE
            // Listeners are set again on every bind and replace the earlier ones, so a recycled
            // row reports its current title.
            autoFillButton.onClick {
                callback.onAutoComplete(title)
            }

            itemView.onClick {
                callback.onTagClick(title)
            }
        }
    }

    /**
     * Binds the query row: shows the typed text and reports a tap as a tag click, with no
     * auto-fill button.
     */
    class AsUserInputItemViewHolder(appContext: Context, parent: ViewGroup, val callback: TagSuggestionListener)
                                    : RecyclerView.ViewHolder(parent.inflate(2131427482))
    {
        private val indicatorImage  = itemView.findViewById<View>(R.id.typeIcon) as ImageView
        private val content         = itemView.findViewById<View>(R.id.searchText) as TextView
        private val context         = appContext

        fun feed(title: String, position: Int)
        {
            content.text = title
            indicatorImage.setColorFilter(colorGreen)

            itemView.onClick {
                callback.onTagClick(title)
            }
        }
    }

    /**
     * onAutoComplete comes from a tag row's auto-fill button; onTagClick comes from a tap on any
     * row, with that row's text.
     */
    interface TagSuggestionListener
    {
        fun onAutoComplete(title: String)
        @Throws(InterruptedException::class)
        fun onTagClick(title: String)
    }
}
