// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() sets up no kit, and
// nothing is reported anywhere.
package io.fabric.sdk.android

import android.content.Context

/** A Fabric kit, such as Crashlytics. */
abstract class Kit

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit) {}
}
