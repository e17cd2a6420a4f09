package com.pixelad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import standin.PlaceholderAdView;

/**
 * Stand-in for the PixelAd SDK's AdControl (the ad network is not reached): from code or XML,
 * setting the SID loads an ad, which shows a plain placeholder and calls onAdLoadCompleted as a
 * filled load would. failLoadsForTest, off by default, is the test's switch: while set, the load
 * calls onFailedToLoad instead.
 */
public class AdControl extends PlaceholderAdView {
	public static boolean failLoadsForTest = false;

	private String sid;
	private OnPMAdListener onPMAdListener;

	public interface OnPMAdListener {
		void onAdLoadCompleted();

		void onFeedCompleted();

		void onBrowserClosed();

		void onFailedToLoad(Exception exception);
	}

	public AdControl(Context context) {
		this(context, null);
	}

	public AdControl(Context context, AttributeSet attrs) {
		super(context, attrs, Color.rgb(0xE6, 0x51, 0x00));
	}

	public void setSID(String sid) {
		this.sid = sid;
		answerLoad(failLoadsForTest, new Runnable() {
			@Override
			public void run() {
				if (onPMAdListener != null) onPMAdListener.onAdLoadCompleted();
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (onPMAdListener != null) onPMAdListener.onFailedToLoad(new Exception("No ad for SID " + AdControl.this.sid));
			}
		});
	}

	public String getSID() {
		return sid;
	}

	public void setOnPMAdListener(OnPMAdListener onPMAdListener) {
		this.onPMAdListener = onPMAdListener;
	}

	public OnPMAdListener getOnPMAdListener() {
		return onPMAdListener;
	}

	public void showAd() {
		setVisibility(View.VISIBLE);
	}
}
