// Stand-in for ExoPlayer r2.6's DefaultExtractorsFactory (no registry serves ExoPlayer): MediaPlayer
// reads the container formats itself.
package com.google.android.exoplayer2.extractor

class DefaultExtractorsFactory
