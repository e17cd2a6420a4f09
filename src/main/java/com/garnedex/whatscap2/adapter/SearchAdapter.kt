/*
 * Feeds a search suggestion list in which position 0 is a free-text row echoing the current query
 * and positions 1 to n map to tagList[position - 1]. Each inflated row stores a SearchRowHolder in
 * its tag, so getView looks up the child views once per row and reuses them after that. setTags
 * and clear replace or empty the list and invalidate the data set. setSearchText only stores the
 * text, which row 0 shows on its next redraw. Tapping a tag row's autofill button hands that row's
 * displayed text to listener.
 */
package com.garnedex.whatscap2.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.model.Tag

import org.jetbrains.anko.sdk25.coroutines.onClick

class SearchAdapter(context: Context) : BaseAdapter() {
    private val mInflator: LayoutInflater
    /**
     * Tag rows are offset by one because of the leading search row. setTags keeps the caller's
     * list object, so clear() empties that same list.
     */
    private var tagList: MutableList<Tag> = mutableListOf()
    private val garyIconColor: Int
    private val hashIconColor: Int

    /**
     * Row 0 shows this on its next getView call, because setSearchText does not notify the list.
     */
    private var searchText: String = ""
    /**
     * Receives the text of a tag row when its autofill button is tapped; while it is null, taps do
     * nothing.
     */
    var listener: SearchTagListener? = null

    init {
        mInflator = LayoutInflater.from(context)
        this.garyIconColor = Color.parseColor("#cccccc")
        this.hashIconColor = Color.parseColor("#02b875")
    }

    interface SearchTagListener {
        fun onClickTagAutoComplete(text: String)
    }

    fun setSearchText(searchText: String) {
        this.searchText = searchText
    }

    override fun getItem(position: Int): Tag {
        return tagList[position - 1]
    }

    /**
     * Adds one for the search row, so an empty tag list still gives a count of 1.
     */
    override fun getCount(): Int {
        return tagList.count() + 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var holder: SearchRowHolder
        var view: View

        // A recycled row already carries its holder in view.tag, set when it was first inflated.
        if (convertView == null) {
            view = mInflator.inflate(R.layout.view_row_tag, parent, false)
            holder = SearchRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as SearchRowHolder
        }

        // Row 0 is the free-text search entry; tag rows follow it
        if (position == 0) {
            holder.icon?.setImageResource(R.drawable.abc_ic_search_api_material)
            holder.icon?.setColorFilter(garyIconColor)
            holder.text?.setText(searchText)

            // Row 0 shows the search-by hint and hides both the autofill button and the share
            // count.
            holder.searchByText?.visibility = View.VISIBLE
            holder.autoFillTextBtn?.visibility = View.GONE
            holder.noOfShare?.visibility = View.GONE
        } else {
            val tag = tagList[position - 1]

            holder.icon?.setImageResource(R.drawable.abc_ic_menu_share_mtrl_alpha)
            holder.icon?.setColorFilter(hashIconColor)
            holder.text?.setText(tag.name)

            holder.searchByText?.visibility = View.GONE
            holder.autoFillTextBtn?.visibility = View.VISIBLE

            // A tag with noOfShare 12 shows "12" followed by a suffix. Zero or a negative count
            // hides the label, so a recycled row does not keep an old count.
            if (tag.noOfShare > 0) {
                holder.noOfShare?.setText("${tag.noOfShare} 圖")
                holder.noOfShare?.visibility = View.VISIBLE
            } else {
                holder.noOfShare?.visibility = View.GONE
            }
        }


        // The click reads the holder's text at tap time, not at bind time, so it reports whatever
        // the row displays at that moment.
        holder.autoFillTextBtn?.onClick {
            listener?.onClickTagAutoComplete(holder.text?.text.toString())
        }
        return view
    }

    fun setTags(list: MutableList<Tag>) {
        this.tagList = list
        this.notifyDataSetInvalidated()
    }

    fun clear() {
        tagList.clear()
        this.notifyDataSetInvalidated()
    }

    /**
     * Each lookup is null when the view itself is null.
     */
    private class SearchRowHolder(view: View?) {
        val icon: ImageView?
        val text: TextView?
        val searchByText: TextView?
        val autoFillTextBtn: ImageView?
        val noOfShare: TextView?

        init {
            icon = view?.let { it.findViewById(R.id.typeIcon) as ImageView }
            text = view?.let { it.findViewById(R.id.searchText) as TextView }
            searchByText = view?.let { it.findViewById(R.id.searchByText) as TextView }
            autoFillTextBtn = view?.let { it.findViewById(R.id.autoFillTextBtn) as ImageView }
            noOfShare = view?.let { it.findViewById(R.id.noOfShare) as TextView }
        }
    }
}
