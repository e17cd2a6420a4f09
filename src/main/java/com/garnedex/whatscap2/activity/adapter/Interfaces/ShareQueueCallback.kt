/*
 * Lets a share-queue component ask its host to turn pager swiping on or off.
 */
package com.garnedex.whatscap2.activity.adapter.Interfaces

interface ShareQueueCallback {
    fun shouldPagerSwipe(should: Boolean)

}
