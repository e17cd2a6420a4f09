/*
 * Provides a single shared Runnable whose run does nothing.
 */
package com.garnedex.whatscap2.activity.fragment

internal object LikeRunnable : Runnable {
    override fun run() {
    }
}
