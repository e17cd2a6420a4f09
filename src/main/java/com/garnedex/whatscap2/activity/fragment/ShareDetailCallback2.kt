/*
 * Implements a Picasso load callback that does nothing on either success or failure.
 */
package com.garnedex.whatscap2.activity.fragment

import com.squareup.picasso.Callback

class ShareDetailCallback2 : Callback {
    override fun onError(e: Exception) {
    }

    override fun onSuccess() {
    }
}
