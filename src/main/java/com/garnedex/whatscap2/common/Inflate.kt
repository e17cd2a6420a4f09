/*
 * Inflates a layout using this ViewGroup's layout params but leaves the view unattached, which is
 * what a RecyclerView adapter needs for its rows.
 */
package com.garnedex.whatscap2.common

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)
