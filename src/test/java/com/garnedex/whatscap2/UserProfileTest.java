package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A user's profile: from a photo's uploader, or opened for a user id; points, badge and lists. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends JavaJobBase {
	static String points(UserProfileActivity p) {
		until("the profile", () -> p.findViewById(R.id.txtTotalPoint).isShown() && ((TextView) p.findViewById(R.id.txtTotalPoint)).length() > 0);
		return ((TextView) p.findViewById(R.id.txtTotalPoint)).getText().toString();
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
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra(UserProfileActivity.EXTRA_USERID, "1003");
		UserProfileActivity profile = open(UserProfileActivity.class, i);
		assertEquals("306", points(profile));
		assertEquals(R.drawable.badge4, shadowOf(((ImageView) profile.findViewById(R.id.imgBadge)).getDrawable()).getCreatedFromResId());
		ViewPager pager = profile.findViewById(R.id.pager);
		row(page(pager, 0), "節日快樂"); // latest uploads: 4 and 8 hours old
		row(page(pager, 1), "足球模板"); // most shared: 37 and 12 points
	}
}
