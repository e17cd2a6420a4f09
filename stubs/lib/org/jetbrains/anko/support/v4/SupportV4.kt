// Replacement of Anko's org.jetbrains.anko.support.v4 (no registry serves Anko): a support Fragment
// starts a screen with extras given as (key to value) pairs.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.support.v4.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(AnkoInternals.createIntent(requireContext(), T::class.java, params))
