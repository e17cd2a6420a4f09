// Stand-in for ExoPlayer r2.6's media sources (no registry serves ExoPlayer): each only names what the
// MediaPlayer-backed SimpleExoPlayer plays, with its request headers and whether it loops.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

interface MediaSource {
    val uri: Uri
    val headers: Map<String, String>
    val looping: Boolean
}

class ExtractorMediaSource(
    override val uri: Uri,
    dataSourceFactory: DefaultDataSourceFactory,
    extractorsFactory: DefaultExtractorsFactory,
    eventHandler: Handler?,
    eventListener: Any?
) : MediaSource {
    override val headers = dataSourceFactory.headers
    override val looping = false
}

/** Plays its source over and over. */
class LoopingMediaSource(childSource: MediaSource) : MediaSource by childSource {
    override val looping = true
}

class TrackGroupArray
