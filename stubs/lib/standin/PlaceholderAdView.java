// Shared part of the ad network stand-ins (AdMob/DFP, PixelAd, Vpon, Hotmob, Amaze; no ad network
// is reached here). A load is answered on the main thread as a reached network answers it: the
// ad is "filled" and the view shows a plain placeholder, a solid box in the network's colour with
// the word AD. Only AdMob/DFP and PixelAd have a failure switch (AdRequest's and AdControl's
// failLoadsForTest); while a test has it set, their loads fail instead.
package standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class PlaceholderAdView extends View {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int color;
	private int heightDp = 50;
	private boolean filled;
	private boolean destroyed;

	protected PlaceholderAdView(Context context, AttributeSet attrs, int color) {
		super(context, attrs);
		this.color = color;
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Posts the network's answer: onLoaded after the placeholder is filled, or onFailed when fail is set. */
	protected final void answerLoad(final boolean fail, final Runnable onLoaded, final Runnable onFailed) {
		destroyed = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				filled = !fail;
				requestLayout();
				invalidate();
				Runnable listener = fail ? onFailed : onLoaded;
				if (listener != null) listener.run();
			}
		});
	}

	protected final void setAdHeightDp(int heightDp) {
		if (heightDp > 0) this.heightDp = heightDp;
	}

	/** Drops the ad and any answer still on its way. */
	protected final void clearAd() {
		destroyed = true;
		filled = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (320 * density) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(filled ? (int) (heightDp * density) : 0, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!filled) return;
		canvas.drawColor(color);
		textPaint.setTextSize(Math.min(getHeight() * 0.5f, getWidth() * 0.25f));
		canvas.drawText("AD", getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}
}
