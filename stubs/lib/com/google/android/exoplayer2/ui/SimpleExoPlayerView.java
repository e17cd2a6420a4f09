// Stand-in for ExoPlayer r2.6's SimpleExoPlayerView (no registry serves ExoPlayer): a frame holding the
// TextureView the player draws on. It has no playback controls, so useController only records the flag.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
	private final TextureView textureView;
	private SimpleExoPlayer player;
	private boolean useController = true;

	public SimpleExoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textureView = new TextureView(context);
		addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public SimpleExoPlayer getPlayer() {
		return player;
	}

	/** Moves the video output from the old player (if any) to this one. */
	public void setPlayer(SimpleExoPlayer player) {
		if (this.player == player) return;
		if (this.player != null) this.player.setVideoTextureView(null);
		this.player = player;
		if (player != null) player.setVideoTextureView(textureView);
	}

	public boolean getUseController() {
		return useController;
	}

	public void setUseController(boolean useController) {
		this.useController = useController;
	}
}
