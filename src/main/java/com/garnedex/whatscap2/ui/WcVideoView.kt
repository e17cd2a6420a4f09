/*
 * A custom layout that shows a media item as a still image sized to the screen width and, when
 * tapped, plays the item's video muted and looping with ExoPlayer. setMedia stores the item and
 * draws the still image. Attaching to a window redraws it and may start playback on its own,
 * depending on the stored preferences. Clicks create the player or toggle it between playing and
 * paused. The player's state callbacks swap the image for the video and manage the loading
 * spinner, and detaching releases the player and restores the overlays. Most paths read the
 * lateinit _media, so setMedia has to run before the view is attached or clicked.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.BlurBuilder
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.Config
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaFileExt
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.MyGson
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements the ExoPlayer listener so initializePlayer can register this view for the state
 * changes handled in onPlayerStateChanged.
 */
class WcVideoView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), ExoPlayer.EventListener {


    val inflater = LayoutInflater.from(context)
    val whiteBg = Color.parseColor("#ffffff")
    /**
     * Because attachToRoot is true, inflate returns this layout itself, so container is this view
     * rather than a child.
     */
    val container = inflater.inflate(R.layout.wc_video_view, this, true)
    val imageView = container.findViewById(R.id.image) as CropImageView
    val videoView = container.findViewById(R.id.video) as SimpleExoPlayerView
    val playView = container.findViewById(R.id.play) as ImageView
    val gifBtn = container.findViewById(R.id.gif_btn) as ImageView
    val loadingView = container.findViewById(R.id.loading) as ProgressBar
    /**
     * Fades the spinner out once the video is ready, and the listener then sets it to GONE so it
     * stops taking layout space.
     */
    val fadeOut = AlphaAnimation(1f, 0f)

    lateinit var _media: Media

    var player: SimpleExoPlayer? = null
    /**
     * Set true on STATE_READY, and set back to false on buffering or release.
     */
    var isVideoReady: Boolean = false
    /**
     * Records that playback was asked for, which decides whether buffering shows the spinner in
     * place of the play icon.
     */
    var isStartToPlay: Boolean = false
    val onPlayClick: View.OnClickListener = View.OnClickListener {
        onPlayerClick()
    }

    init {
        fadeOut.interpolator = AccelerateInterpolator()
        fadeOut.duration = 100
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation) {
                loadingView.visibility = View.GONE
            }

        })
        container.setOnClickListener(onPlayClick)
    }


    /**
     * The first click builds a player whose playWhenReady is already true, so no toggle is needed
     * and the play icon is hidden later by the buffering callback; every later click flips
     * playWhenReady and the overlays with it.
     */
    fun onPlayerClick() {
        if (player == null) {
            this.initializePlayer()
            isStartToPlay = true
        } else {
            videoView.player.playWhenReady = !videoView.player.playWhenReady
            if (videoView.player.playWhenReady) {
                playView.visibility = View.GONE
                isStartToPlay = true

            } else {
                playView.visibility = View.VISIBLE
                isStartToPlay = false
            }
        }
    }


    fun setMedia(media: Media) {
        _media = media
        Utils.log(MyGson.toJson(_media))
        drawUI()
    }


    /**
     * Releasing here frees the decoder for views that leave the screen, and the next attach or
     * click then builds a fresh player.
     */
    override fun onDetachedFromWindow() {
        releasePlayer()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        drawUI()
        // Playback starts on attach only if setting_auto_play_gifs is on; if
        // setting_auto_play_gifs_under_wifi is also on, the active network must be Wi-Fi, so with
        // both on and mobile data active nothing starts.
        val autoPlay = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("setting_auto_play_gifs", false)
        val wifi = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("setting_auto_play_gifs_under_wifi", false)
        if (autoPlay) {
            if (wifi) {
                val cm = context
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                if (activeNetwork != null &&
                        activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                    onPlayerClick()
                }
            } else {
                onPlayerClick()
            }
        }
    }

    fun drawUI() {
        if (_media == null) return
        // The height comes from the media scaled to Config.ScreenWidth, and the image, the video
        // and this layout all use it so neither view changes the row's size.
        val heigth = _media.getHeightFitWidth(Config.ScreenWidth.toFloat()).toInt()

        // The same params object is shared by the image and the video, so they cover exactly the
        // same box.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heigth)
        imageView.layoutParams = params
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.cropYCenterOffsetPct = 0f
        // These are LinearLayout params, so they fit a LinearLayout parent.
        container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heigth)
        videoView.layoutParams = params
        // Base64 and bitmap decoding run off the main thread; items that are not Processed get no
        // placeholder and so no blurred background.
        doAsync {
            val placeHolderBmp = if (_media.processStatus == MediaProcessStatus.Processed) {
                val b = Base64.decode(_media.placeholder, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(b, 0, b.size)
            } else {
                null
            }
             // The blur and all view changes run back on the UI thread.
             uiThread {
                 placeHolderBmp?.let {
                    val blurrred = BlurBuilder.blur(context, it)
                    imageView.background = BitmapDrawable(resources, blurrred)
                }

                // Whether the full image loads or fails, the blurred placeholder behind it is
                // replaced with plain white.
                Picasso.get()
                        .load(_media.normalUrl)
                        .noFade()
                        .into(imageView, object : Callback {
                            override fun onSuccess() {
                                imageView.setBackgroundColor(whiteBg)
                            }

                            override fun onError(e: Exception) {
                                imageView.setBackgroundColor(whiteBg)
                            }
                        })
            }
        }
    }

    /**
     * Acts only while playing; it mirrors the pause branch of onPlayerClick and also hides any
     * spinner left from buffering.
     */
    fun pauseVideo() {
        if (player != null && videoView.player.playWhenReady) {
            videoView.player.playWhenReady = false
            loadingView.visibility = View.GONE
            playView.visibility = View.VISIBLE
            isStartToPlay = false

        }
    }


    /**
     * Resets the view to its still-image state, with the play icon shown and the GIF badge shown
     * only for GIF files, so a later attach starts cleanly.
     */
    private fun releasePlayer() {
        playView.visibility = View.VISIBLE
        gifBtn.visibility = if (_media.fileExt == MediaFileExt.GIF) View.VISIBLE else View.GONE
        loadingView.visibility = View.GONE
        isVideoReady = false
        imageView.visibility = View.VISIBLE

        // Setting player to null is what makes the next onPlayerClick build a new player rather
        // than toggle a dead one.
        if (player != null) {
            player?.release()
            player = null
        }
    }

    private fun initializePlayer() {

        if (player == null) {
            val bandwidthMeter = DefaultBandwidthMeter()
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            player = ExoPlayerFactory.newSimpleInstance(videoView.context, trackSelector)
            // Volume 0 keeps playback silent, and hiding the controller leaves play and pause to
            // this view's own overlays.
            player!!.addListener(this)

            player!!.volume = 0f // mute
            player!!.playWhenReady = true
            videoView.player = player
            videoView.useController = false

            val userAgent = Util.getUserAgent(context, "whatscap2")
            val mediaSource = ExtractorMediaSource(Uri.parse(_media.videoUrl),
                    DefaultDataSourceFactory(context, userAgent, bandwidthMeter),
                    DefaultExtractorsFactory(), null, null)
            // With no count, LoopingMediaSource repeats the clip without end, so STATE_ENDED does
            // no work here.
            val loopingSource = LoopingMediaSource(mediaSource)
            player!!.prepare(loopingSource)
        }
    }

    //region Player.EventListener Methods
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

    override fun onLoadingChanged(isLoading: Boolean) {}

    /**
     * For example, an auto-played clip has isStartToPlay set, so buffering shows the spinner; a
     * clip the user paused rebuffers with no spinner.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING ->
            {
                isVideoReady = false
                if (isStartToPlay) {
                    playView.visibility = View.GONE
                    loadingView.visibility = View.VISIBLE
                }
            }
            Player.STATE_ENDED -> {
            }
            Player.STATE_IDLE -> {
            }
            Player.STATE_READY ->
            {
                // The fade runs only if the spinner is showing, since starting it on a hidden view
                // would have no visible effect.
                if (loadingView.visibility == View.VISIBLE) {
                    loadingView.startAnimation(fadeOut)
                }
                // Hiding the image at READY reveals the video frame that sits beneath it.
                imageView.visibility = View.GONE
                isVideoReady = true

            }
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }


    override fun onPlayerError(error: ExoPlaybackException?) {

    }


    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onSeekProcessed() {}
    //endregion

}
