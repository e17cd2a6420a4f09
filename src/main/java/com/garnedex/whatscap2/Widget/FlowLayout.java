package com.garnedex.whatscap2.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit in
 * the width. Children are measured at their own size; a row is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * Width and height of a child plus the space left after it (right) and below its row.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int horizontal_spacing = 4;
		public int vertical_spacing = 4;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		boolean bnUnbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, bnUnbounded ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int x = 0, rowHeight = 0, height = 0, maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : childWidthSpec,
					lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : childHeightSpec);
			int w = child.getMeasuredWidth();
			if (x > 0 && !bnUnbounded && x + w > width) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			maxWidth = Math.max(maxWidth, x + w);
			x += w + lp.horizontal_spacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.vertical_spacing);
		}
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		maxWidth += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > width) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + lp.horizontal_spacing;
			rowHeight = Math.max(rowHeight, h + lp.vertical_spacing);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
