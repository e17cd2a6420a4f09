package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The rank tables, from a profile's button: users by level, this week's ranking, a user's profile. */
@RunWith(RobolectricTestRunner.class)
public class RankTableTest extends JavaJobBase {
	/** The row of the user shown under root, once there. */
	static View user(View root, String name) {
		until("the user " + name, () -> find(root, R.id.txtUsername, name) != null);
		return (View) find(root, R.id.txtUsername, name).getParent();
	}

	@Test
	public void byLevelAndThisWeek() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra(UserProfileActivity.EXTRA_USERID, "1003");
		UserProfileActivity profile = open(UserProfileActivity.class, i);
		until("the profile", () -> profile.findViewById(R.id.btnRankTable).isShown());
		profile.findViewById(R.id.btnRankTable).performClick();
		RankTableActivity ranks = next(profile, RankTableActivity.class);

		View level3 = page(ranks.findViewById(R.id.pager), 2); // levels 5, 4, 3...
		assertEquals(position(user(level3, "阿明")) + 1, position(user(level3, "阿芳"))); // scores 100 and 72

		ranks.findViewById(R.id.llThisweek).performClick();
		View week = ranks.findViewById(R.id.vwContent_Thisweek);
		ListView weekly = week.findViewById(android.R.id.list);
		View first = user(week, "阿芳"); // 80 points this week, then 67 and 62
		assertEquals(position(first) + 1, position(user(week, "阿明")));
		assertEquals(position(first) + 2, position(user(week, "大偉")));
		weekly.performItemClick(first, weekly.getPositionForView(first), 0);
		assertEquals("1002", next(ranks, UserProfileActivity.class).getIntent().getStringExtra(UserProfileActivity.EXTRA_USERID));
	}
}
