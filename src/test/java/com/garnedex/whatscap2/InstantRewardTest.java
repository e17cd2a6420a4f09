/*
 * Opens the instant reward screen twice from the drawer. On the first visit, the pager starts on
 * its guide page, item 2. Page 0 shows the winner above the newest entries, and page 1 shows
 * today's best. On the second visit, the pager starts at item 0.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The instant reward contest from the drawer: the guide on the first visit, today's entries, the winner. */
@RunWith(RobolectricTestRunner.class)
public class InstantRewardTest extends JavaJobBase {
	@Test
	public void guideThenEntriesAndWinner() {
		MainActivity main = home();
		menu(main, "即時獎賞");
		InstantRewardActivity contest = next(main, InstantRewardActivity.class);
		ViewPager pager = contest.findViewById(R.id.pager);
		until("the guide", () -> find(contest, R.id.txtDesc, "每日最高分有獎！") != null);
		assertEquals(2, pager.getCurrentItem());

		View entries = page(pager, 0); // the winner, then the newest entries
		until("the winner", () -> find(entries, R.id.txtWinner, null) != null);
		assertTrue(((TextView) find(entries, R.id.txtWinner, null)).getText().toString().endsWith("今日最高分：「即時獎賞：今日最好笑」（大偉，37 分）"));
		int newest = position(row(entries, "即時獎賞：今日最好笑"));
		// The two entries must be adjacent, with the newer one above.
		assertEquals(newest + 1, position(row(entries, "即時獎賞：貓貓")));
		row(page(pager, 1), "即時獎賞：今日最好笑"); // today's best

		// Finishing the screen lets the next drawer tap start a new one.
		contest.finish();
		menu(main, "即時獎賞"); // not the first visit: the newest entries
		InstantRewardActivity again = next(main, InstantRewardActivity.class);
		until("the entries", () -> find(again, R.id.txtQuote, null) != null);
		assertEquals(0, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}
}
