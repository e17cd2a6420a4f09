/*
 * Copies ShareDetailActivity's lastseenPos, lastseenShareId and shareList into a Bundle in save,
 * and back onto the activity in restore, using the same three keys. restore runs through
 * StateSaver.restoreInstanceState, called in the activity's onCreate.
 */
package com.garnedex.whatscap2.activity

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

class `ShareDetailActivity$$StateSaver`<T : ShareDetailActivity> : Injector.Object<T>() {
    override fun save(target: T, state: Bundle) {
        HELPER.putInt(state, "LastseenPos", target.lastseenPos)
        HELPER.putInt(state, "LastseenShareId", target.lastseenShareId)
        HELPER.putParcelableArrayList(state, "shareList", target.shareList)
    }

    /**
     * Reads the same keys that save writes; renaming a key on one side alone would break restoring
     * that field.
     */
    override fun restore(target: T, state: Bundle) {
        target.lastseenPos = HELPER.getInt(state, "LastseenPos")
        target.lastseenShareId = HELPER.getInt(state, "LastseenShareId")
        target.shareList = HELPER.getParcelableArrayList(state, "shareList")
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER = InjectionHelper("com.garnedex.whatscap2.activity.ShareDetailActivity\$\$StateSaver", BUNDLERS)
    }
}
