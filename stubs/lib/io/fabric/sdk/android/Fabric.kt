// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() only records the kits,
// and nothing is reported anywhere.
package io.fabric.sdk.android

import android.content.Context

/** A Fabric kit, such as Crashlytics. */
abstract class Kit

class Fabric private constructor(val context: Context, val kits: List<Kit>) {
    companion object {
        @Volatile private var singleton: Fabric? = null

        /** Sets up Fabric once, with the given kits; later calls return that same instance. */
        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric =
            singleton ?: synchronized(this) {
                singleton ?: Fabric(context.applicationContext ?: context, kits.toList()).also { singleton = it }
            }
    }
}
