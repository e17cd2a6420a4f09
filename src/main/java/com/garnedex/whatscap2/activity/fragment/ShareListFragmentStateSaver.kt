/*
 * Copies ShareListFragment's four @State fields to and from a Bundle through InjectionHelper.
 * StateSaver drives it from the fragment's onSaveInstanceState and onActivityCreated.
 */
package com.garnedex.whatscap2.activity.fragment

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

class `ShareListFragment$$StateSaver`<T : ShareListFragment> : Injector.Object<T>() {

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
        private val HELPER = InjectionHelper("com.garnedex.whatscap2.activity.fragment.ShareListFragment\$\$StateSaver", BUNDLERS)
    }

    override fun save(target: T, state: Bundle) {
        HELPER.putInt(state, "CurrentPage", target.currentPage)
        HELPER.putString(state, "OrderMode", target.orderMode)
        HELPER.putString(state, "QueryString", target.queryString)
        HELPER.putString(state, "endPoint", target.endPoint)
    }

    /**
     * The keys must match those used in save. Because restore runs in onActivityCreated, after
     * onCreate, the saved endpoint and page replace the values onCreate derived.
     */
    override fun restore(target: T, savedState: Bundle) {
        target.currentPage = HELPER.getInt(savedState, "CurrentPage")
        target.orderMode = HELPER.getString(savedState, "OrderMode")
        target.queryString = HELPER.getString(savedState, "QueryString")
        target.endPoint = HELPER.getString(savedState,"endPoint")
    }

}
