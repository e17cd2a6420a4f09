// Replacement of MagicTextView, written from its callers: a TextView whose text can carry an
// outline (setStroke, width in pixels). The outline is drawn first in the stroke colour, then the
// text is filled over it in its own colour, so a bitmap rendered from the view shows both.
package com.qwerjk.better_text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MagicTextView extends TextView {
	private float strokeWidth;
	private Integer strokeColor;
	private boolean drawing;

	/**
	 * Outline and shadow attributes set in XML are not read here, unlike MagicTextView, whose
	 * constructor reads them; only setStroke gives an outline.
	 */
	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStroke(float width, int color) {
		strokeWidth = width;
		strokeColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeColor == null || strokeWidth <= 0) {
			super.onDraw(canvas);
			return;
		}
		// The colour is swapped for the outline pass; the invalidations that causes are held back.
		drawing = true;
		ColorStateList fillColors = getTextColors();
		TextPaint paint = getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		setTextColor(strokeColor);
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		setTextColor(fillColors);
		super.onDraw(canvas);
		drawing = false;
	}

	@Override
	public void invalidate() {
		if (!drawing) super.invalidate();
	}
}
