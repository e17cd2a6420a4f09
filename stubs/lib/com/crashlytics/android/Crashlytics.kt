// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a kit for
// Fabric.with() that reports no crash anywhere.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
