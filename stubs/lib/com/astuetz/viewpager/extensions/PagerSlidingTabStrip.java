// Replacement of PagerSlidingTabStrip (the com.astuetz.viewpager.extensions form, with tab click
// listener), written from its callers: a scrollable row of tabs, one per page of the ViewPager's
// adapter (its page titles, or its icons when the adapter is an IconTabProvider), with an
// underline and an indicator that follows the pager. A tap on a tab tells the OnTabClickListener
// first, then selects that page; the strip listens to the pager and hands each page event on to
// the listener set with setOnPageChangeListener.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	public interface OnTabClickListener {
		void onTabClick(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private OnTabClickListener tabClickListener;
	private int currentPosition;
	private float currentPositionOffset;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int textColor = 0xFF666666;
	private final int indicatorHeight, underlineHeight, tabPadding;

	/**
	 * The AttributeSet goes only to HorizontalScrollView, so the library's own XML attributes,
	 * such as pstsIndicatorColor, have no effect here; colours come only from the setters.
	 */
	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(4);
		underlineHeight = dp(2);
		tabPadding = dp(16);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// With an adapterless pager this stub just shows no tabs, where the library's setViewPager
		// throws IllegalStateException.
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		tabClickListener = listener;
	}

	/** Rebuilds the tabs from the pager's adapter. */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		if (pager == null || pager.getAdapter() == null) return;
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			View tab;
			if (pager.getAdapter() instanceof IconTabProvider) {
				ImageButton icon = new ImageButton(getContext());
				icon.setBackgroundColor(Color.TRANSPARENT);
				icon.setImageResource(((IconTabProvider) pager.getAdapter()).getPageIconResId(i));
				tab = icon;
			} else {
				TextView text = new TextView(getContext());
				text.setText(pager.getAdapter().getPageTitle(i));
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				text.setTextColor(textColor);
				text.setSingleLine();
				tab = text;
			}
			final int position = i;
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabClickListener != null) tabClickListener.onTabClick(position);
					pager.setCurrentItem(position);
				}
			});
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			if (tab instanceof TextView) ((TextView) tab).setGravity(Gravity.CENTER);
			// Every tab gets weight 1, so tabs share spare width; in the library that happens only
			// with shouldExpand on, and by default tabs keep their own width.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
		}
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		invalidate();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		for (int i = 0; i < tabsContainer.getChildCount(); i++)
			if (tabsContainer.getChildAt(i) instanceof TextView) ((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
	}

	/**
	 * Unlike the library, this draws no dividers between tabs.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		if (tabsContainer.getChildCount() == 0 || currentPosition >= tabsContainer.getChildCount()) return;
		View tab = tabsContainer.getChildAt(currentPosition);
		float left = tab.getLeft(), right = tab.getRight();
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += currentPositionOffset * (next.getLeft() - left);
			right += currentPositionOffset * (next.getRight() - right);
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}

	private void scrollToTab(int position, float offset) {
		if (position >= tabsContainer.getChildCount()) return;
		View tab = tabsContainer.getChildAt(position);
		smoothScrollTo((int) (tab.getLeft() + offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			scrollToTab(position, positionOffset);
			invalidate();
			if (delegatePageListener != null) delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			currentPositionOffset = 0f;
			invalidate();
			if (delegatePageListener != null) delegatePageListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) scrollToTab(pager.getCurrentItem(), 0f);
			if (delegatePageListener != null) delegatePageListener.onPageScrollStateChanged(state);
		}
	}
}
