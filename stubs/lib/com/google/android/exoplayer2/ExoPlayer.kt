// Stand-in for ExoPlayer r2.6 (com.google.android.exoplayer2), which no registry serves: the calls of
// ui/WcVideoView, played by the platform's MediaPlayer. It plays the source's uri (in a loop for a
// LoopingMediaSource) on the TextureView of the SimpleExoPlayerView it is set on, and reports its
// states (and errors) to its listeners as ExoPlayer does; tracks, timelines and speeds it leaves alone.
package com.google.android.exoplayer2

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

interface Player {
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

interface ExoPlayer {
    interface EventListener {
        fun onTimelineChanged(timeline: Timeline, manifest: Any?)
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray)
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onRepeatModeChanged(repeatMode: Int)
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean)
        fun onPlayerError(error: ExoPlaybackException?)
        fun onPositionDiscontinuity(reason: Int)
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters)
        fun onSeekProcessed()
    }
}

/**
 * Carries only the cause, with no type field such as ExoPlayer's has.
 */
class ExoPlaybackException(cause: Throwable) : Exception(cause)

class Timeline

class PlaybackParameters

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector) = SimpleExoPlayer(context)
}

class SimpleExoPlayer internal constructor(private val context: Context) {
    private val listeners = CopyOnWriteArraySet<ExoPlayer.EventListener>()
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var state = Player.STATE_IDLE
    private var surface: Surface? = null
    private var textureView: TextureView? = null

    var volume = 1f
        set(value) {
            field = value
            mediaPlayer?.setVolume(value, value)
        }

    /** Plays once ready while true, pauses while false; each change is reported. */
    var playWhenReady = false
        set(value) {
            if (field == value) return
            field = value
            syncPlayback()
            report()
        }

    fun addListener(listener: ExoPlayer.EventListener) {
        listeners.add(listener)
    }

    /** Starts loading the source: BUFFERING now, READY once MediaPlayer has prepared it. */
    fun prepare(mediaSource: MediaSource) {
        releaseMediaPlayer()
        val mp = MediaPlayer()
        mediaPlayer = mp
        mp.setVolume(volume, volume)
        mp.isLooping = mediaSource.looping
        surface?.let { mp.setSurface(it) }
        mp.setOnPreparedListener {
            prepared = true
            setState(Player.STATE_READY)
            syncPlayback()
        }
        mp.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> setState(Player.STATE_BUFFERING)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> setState(Player.STATE_READY)
            }
            false
        }
        mp.setOnCompletionListener { if (!mp.isLooping) setState(Player.STATE_ENDED) }
        mp.setOnErrorListener { _, what, extra ->
            fail(IOException("MediaPlayer error $what ($extra)"))
            true
        }
        try {
            mp.setDataSource(context, mediaSource.uri, mediaSource.headers)
            setState(Player.STATE_BUFFERING)
            mp.prepareAsync()
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun release() {
        releaseMediaPlayer()
        setVideoTextureView(null)
        listeners.clear()
    }

    /** Shows the video on view (null: on nothing), from the moment its surface is available. */
    fun setVideoTextureView(view: TextureView?) {
        textureView?.surfaceTextureListener = null
        textureView = view
        setSurface(view?.surfaceTexture?.let { Surface(it) })
        view?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = setSurface(Surface(texture))
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                setSurface(null)
                return true
            }
        }
    }

    private fun setSurface(newSurface: Surface?) {
        mediaPlayer?.setSurface(newSurface)
        surface?.release()
        surface = newSurface
    }

    private fun syncPlayback() {
        val mp = mediaPlayer ?: return
        if (!prepared) return
        if (playWhenReady && !mp.isPlaying) mp.start() else if (!playWhenReady && mp.isPlaying) mp.pause()
    }

    private fun setState(newState: Int) {
        if (state == newState) return
        state = newState
        report()
    }

    /**
     * Only state changes and errors ever reach listeners, where ExoPlayer also calls
     * onLoadingChanged, onTimelineChanged and onTracksChanged while it prepares a source.
     */
    private fun report() = listeners.forEach { it.onPlayerStateChanged(playWhenReady, state) }

    /** As ExoPlayer: the error goes to the listeners, and the player falls back to IDLE. */
    private fun fail(e: Exception) {
        releaseMediaPlayer()
        val error = ExoPlaybackException(e)
        listeners.forEach { it.onPlayerError(error) }
        setState(Player.STATE_IDLE)
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }
}
