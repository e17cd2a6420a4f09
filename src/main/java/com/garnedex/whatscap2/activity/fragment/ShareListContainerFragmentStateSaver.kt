/*
 * Saves and restores the fragment's selectedTabIndex under the "SelectedTabIndex" key of the state
 * bundle. The state library runs it through the fragment's StateSaver calls in onSaveInstanceState
 * and onActivityCreated.
 */
package com.garnedex.whatscap2.activity.fragment

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

open class `ShareListContainerFragment$$StateSaver`<T : ShareListContainerFragment> : Injector.Object<T>() {
    override fun save(target: T, bundle: Bundle) {
        HELPER.putInt(bundle, "SelectedTabIndex", target.selectedTabIndex)
    }

    override fun restore(target: T, bundle: Bundle) {
        target.selectedTabIndex = HELPER.getInt(bundle, "SelectedTabIndex")
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER = InjectionHelper("com.garnedex.whatscap2.activity.fragment.ShareListContainerFragment\$\$StateSaver", BUNDLERS)
    }

}
