/*
 * Copies MainActivity's selectedTabIndex and selectedMenuItem into a Bundle on save, and back onto
 * the activity on restore, through one shared InjectionHelper.
 */
package com.garnedex.whatscap2.activity

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

class `MainActivity$$StateSaver`<T: MainActivity> : Injector.Object<T>() {

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()

        private val HELPER = InjectionHelper("com.garnedex.whatscap2.activity.MainActivity\$\$StateSaver", BUNDLERS)

    }

    /**
     * Restore reads the same keys that are written here, so any key has to change on both sides
     * together.
     */
    override fun save(target: T, state: Bundle) {
        HELPER.putInt(state, "SelectedTabIndex", target.selectedTabIndex)
        HELPER.putInt(state, "SelectedMenuItem", target.selectedMenuItem)
    }

    override fun restore(target: T, state: Bundle?) {
        target.selectedTabIndex = HELPER.getInt(state, "SelectedTabIndex")
        target.selectedMenuItem = HELPER.getInt(state, "SelectedMenuItem")
    }

}
