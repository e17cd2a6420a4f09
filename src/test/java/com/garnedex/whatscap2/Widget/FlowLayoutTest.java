/*
 * Puts three 70-pixel children in a FlowLayout exactly 150 pixels wide and checks each child's
 * position, with 4 pixels of spacing after each child horizontally and after each row vertically.
 */
package com.garnedex.whatscap2.Widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

	@Test
	public void childrenWrapOntoANewRowWhenTheWidthIsFull() {
		FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
		View[] chips = new View[3];
		for (int i = 0; i < chips.length; i++) {
			chips[i] = new View(RuntimeEnvironment.getApplication());
			layout.addView(chips[i], new FlowLayout.LayoutParams(70, 70));
		}
		// 70 + 4 spacing per chip: two fit in 150, the third starts the second row
		layout.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, 150, layout.getMeasuredHeight());

		// Two rows, each 70 plus 4 spacing: 2 × 74 = 148.
		assertEquals(148, layout.getMeasuredHeight());
		assertEquals(0, chips[0].getTop());
		assertEquals(74, chips[1].getLeft());
		assertEquals(0, chips[1].getTop());
		// The third chip would start at 148 and end at 218, past 150, so it wraps to left 0 on the
		// row starting at 74.
		assertEquals(0, chips[2].getLeft());
		assertEquals(74, chips[2].getTop());
	}
}
