/*
 * Image view that scales its drawable uniformly by the smaller of the width and height ratios
 * whenever its frame is set. The image is centred horizontally and kept at the top. Each
 * constructor sets matrix scaling, because setImageMatrix only affects drawing under
 * ScaleType.MATRIX.
 */
package com.garnedex.whatscap2.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;

@SuppressLint("Instantiatable")
public class ImageView extends android.widget.ImageView {
	boolean DEDBUG = true;

	public ImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Width and height are read before super.setFrame applies the new bounds, so the scale
		// follows the size the view had when the call began.
		Matrix matrix = getImageMatrix();
		int width = getWidth();
		int height = getHeight();
		
		if (getDrawable() != null) {
			int drawableWidth = getDrawable().getIntrinsicWidth();
			int drawableHeight = getDrawable().getIntrinsicHeight();
			
			float scaleFactor_W = (float) width / (float) drawableWidth;
			float scaleFactor_H = (float) height / (float) drawableHeight;
			
			// Taking the minimum keeps both scaled sides within the view, so the whole image fits.
			// Using the larger ratio would crop the other side.
			float minScaleFacter = Math.min(scaleFactor_W, scaleFactor_H);
			
			if(DEDBUG){
				String msg =  getClass().getName()+"-width: "+width+"/drawableWidth: "+drawableWidth
						+"/scaleFactorW: "+scaleFactor_W;
				Log.d(getClass().getName(),msg);
			}
			if(DEDBUG){
				String msg =  getClass().getName()+"-height: "+height+"/drawableHeight: "+drawableHeight
						+"/scaleFactorH: "+scaleFactor_H;
				Log.d(getClass().getName(),msg);
			}
			if(DEDBUG){
				String msg =  getClass().getName()+"-minScaleFacter: "+minScaleFacter;
				Log.d(getClass().getName(),msg);
			}
			// The width uses the smaller factor. For example, a 300x200 view with a 200x400
			// drawable gives 0.5, so newWidth is 100 and the image shifts right by 100, sitting
			// centred horizontally.
			float newWidth = drawableWidth *minScaleFacter;
			if(DEDBUG){
				String msg =  getClass().getName()+"-newWidth: "+newWidth;
				Log.d(getClass().getName(),msg);
			}
			float startPointX = ((float)width-newWidth)/2f;
			matrix.setScale(minScaleFacter, minScaleFacter, 0f, 0f);
			// No vertical offset is applied, so any spare height stays below the image.
			matrix.postTranslate(startPointX, 0);
			setImageMatrix(matrix);
		}
		return super.setFrame(l, t, r, b);
	}
}
