// Stand-in for ExoPlayer r2.6's upstream classes (no registry serves ExoPlayer): the data source
// factory gives MediaPlayer the app's User-Agent; the bandwidth meter measures nothing.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultBandwidthMeter

class DefaultDataSourceFactory(context: Context, userAgent: String, listener: DefaultBandwidthMeter?) {
    val headers = mapOf("User-Agent" to userAgent)
}
