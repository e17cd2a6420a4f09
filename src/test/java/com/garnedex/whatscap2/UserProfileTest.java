/*
 * Tests the user profile screen and its rank tables against the stub server's users. points()
 * waits for the total to be shown and returns it. profile1003() opens the screen for a user id
 * passed as an intent extra. user() finds a user's row by name, and tests compare row positions to
 * check ordering. The failure test points the HTTP proxy at a dead port and restores the stub
 * server as proxy in finally.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user's profile: from a photo's uploader, or opened for a user id; points, badge, lists and the rank tables. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends JavaJobBase {
	static String points(UserProfileActivity p) {
		// The wait covers both visibility and non-empty text, since the view can be shown before
		// the number arrives.
		until("the profile", () -> p.findViewById(R.id.txtTotalPoint).isShown() && ((TextView) p.findViewById(R.id.txtTotalPoint)).length() > 0);
		return ((TextView) p.findViewById(R.id.txtTotalPoint)).getText().toString();
	}

	/** The profile of user 1003, as an intent for its id opens it. */
	static UserProfileActivity profile1003() {
		return open(UserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra(UserProfileActivity.EXTRA_USERID, "1003"));
	}

	/** The row of the user shown under root, once there. */
	static View user(View root, String name) {
		until("the user " + name, () -> find(root, R.id.txtUsername, name) != null);
		// The parent of the matching name view is the row, which position() places within its
		// list.
		return (View) find(root, R.id.txtUsername, name).getParent();
	}

	@Test
	public void uploaderOpensTheProfile() {
		MainActivity main = home();
		click(row(main, "貓：你講咩？"), R.id.txtUser);
		UserProfileActivity profile = next(main, UserProfileActivity.class);
		assertEquals("13", points(profile)); // 5 before + 8 on the photo
		assertEquals("阿芳", ((TextView) profile.getSupportActionBar().getCustomView().findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void profileShowsBadgeAndBothLists() {
		UserProfileActivity profile = profile1003();
		assertEquals("306", points(profile));
		// The badge is checked by the drawable resource it was created from, badge4 for this user.
		assertEquals(R.drawable.badge4, shadowOf(((ImageView) profile.findViewById(R.id.imgBadge)).getDrawable()).getCreatedFromResId());
		ViewPager pager = profile.findViewById(R.id.pager);
		row(page(pager, 0), "節日快樂"); // latest uploads: 4 and 8 hours old
		row(page(pager, 1), "足球模板"); // most shared: 37 and 12 points
	}

	@Test
	public void rankTablesByLevelAndThisWeek() {
		UserProfileActivity profile = profile1003();
		until("the profile", () -> profile.findViewById(R.id.btnRankTable).isShown());
		profile.findViewById(R.id.btnRankTable).performClick();
		RankTableActivity ranks = next(profile, RankTableActivity.class);

		View level3 = page(ranks.findViewById(R.id.pager), 2); // levels 5, 4, 3...
		// Adjacent positions show that the higher score sits directly above the lower.
		assertEquals(position(user(level3, "阿明")) + 1, position(user(level3, "阿芳"))); // scores 100 and 72

		ranks.findViewById(R.id.llThisweek).performClick();
		View week = ranks.findViewById(R.id.vwContent_Thisweek);
		ListView weekly = week.findViewById(android.R.id.list);
		View first = user(week, "阿芳"); // 80 points this week, then 67 and 62
		assertEquals(position(first) + 1, position(user(week, "阿明")));
		assertEquals(position(first) + 2, position(user(week, "大偉")));
		// The click uses the row's adapter position, read from the view itself, and opens that
		// user's profile, id 1002.
		weekly.performItemClick(first, weekly.getPositionForView(first), 0);
		assertEquals("1002", next(ranks, UserProfileActivity.class).getIntent().getStringExtra(UserProfileActivity.EXTRA_USERID));
	}

	@Test
	public void weeklyRankTableThatFailsToLoadSaysSo() {
		UserProfileActivity profile = profile1003();
		until("the profile", () -> profile.findViewById(R.id.btnRankTable).isShown());
		profile.findViewById(R.id.btnRankTable).performClick();
		RankTableActivity ranks = next(profile, RankTableActivity.class);
		// The level table is loaded before the proxy is broken, so only the weekly request fails.
		user(page(ranks.findViewById(R.id.pager), 2), "阿明");

		System.setProperty("http.proxyPort", "1"); // nothing listens there: the weekly download fails
		try {
			ranks.findViewById(R.id.llThisweek).performClick();
			until("the message", () -> texts(ranks).contains(ranks.getString(R.string.noitem_ranktable)));
			// After the failure, the loading indicator is gone as well as the message being shown.
			assertFalse(loading());
		} finally {
			// The stub server is restored as HTTP proxy even when an assertion fails, so later
			// tests still reach it.
			server.useAsHttpProxy();
		}
	}
}
