// Stand-in for ExoPlayer r2.6's track selection (no registry serves ExoPlayer): MediaPlayer picks its
// own tracks, so these only carry the app's choices to the player factory.
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class AdaptiveTrackSelection {
    class Factory(bandwidthMeter: DefaultBandwidthMeter)
}

class DefaultTrackSelector(adaptiveTrackSelectionFactory: AdaptiveTrackSelection.Factory)

class TrackSelectionArray
