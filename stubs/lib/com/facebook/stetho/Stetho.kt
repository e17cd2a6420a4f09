// Stand-in for Stetho (com.facebook.stetho), a debug bridge to desktop developer tools: it opens no
// socket and inspects nothing.
package com.facebook.stetho

import android.content.Context

object Stetho {
    @JvmStatic
    fun initializeWithDefaults(context: Context) {}
}
