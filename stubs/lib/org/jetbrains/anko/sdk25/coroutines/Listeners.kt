// Replacement of Anko's org.jetbrains.anko.sdk25.coroutines listeners (no registry serves Anko). The
// app's handlers suspend nowhere, so each runs at once on the main thread, as the event arrives.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import android.widget.AdapterView

/**
 * Takes a plain lambda, while Anko's takes a suspending handler and a coroutine context.
 */
fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { v -> handler(v) }

fun AdapterView<*>.onItemClick(handler: (p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) -> Unit) =
    setOnItemClickListener { p0, p1, p2, p3 -> handler(p0, p1, p2, p3) }
