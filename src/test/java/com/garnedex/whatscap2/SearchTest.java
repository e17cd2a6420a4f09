package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import start.Screens;
import stubserver.StubServer;

/** Search (J25) and Top 50 (J26), from the start's menus, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class SearchTest {

	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static List<String> textsOf(android.app.Activity a) {
		return Screens.INSTANCE.textsOf(a.getWindow().getDecorView());
	}

	@Test
	public void aKeywordOfTheSearchDialogFindsItsPhotos() {
		MainActivity main = MainActivityTest.home(server);
		Screens.INSTANCE.tap("搜尋");
		Screens.INSTANCE.idleUntil(10000, () -> Screens.INSTANCE.texts().contains("熱門關鍵字"));
		assertTrue(Screens.INSTANCE.texts().containsAll(Arrays.asList("貓", "足球", "老闆")));
		Screens.INSTANCE.tap("貓");
		assertFalse(Screens.INSTANCE.texts().contains("熱門關鍵字"));

		// the SearchView's submit goes to the system's search (which Robolectric leaves out): it
		// starts the searchable activity with the query
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(main, SearchResultActivity.class).putExtra(SearchManager.QUERY, "貓");
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
		Screens.INSTANCE.idleUntil(10000, () -> textsOf(result).contains("貓：你講咩？"));
		List<String> shown = textsOf(result);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("貓：你講咩？", "即時獎賞：貓貓")) && !shown.contains("星期一嘅我"));
	}

	@Test
	public void top50ListsTheMostLikedAtOnce() {
		MainActivity main = MainActivityTest.home(server);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false); // its slide stalls under Robolectric
		Screens.INSTANCE.tap("TOP 50");
		Top50ImageListActivity top = JavaAppRun.next(main, Top50ImageListActivity.class);
		ImageListFragment list = JavaAppRun.fragments(top, ImageListFragment.class).get(0);
		Screens.INSTANCE.idleUntil(10000, () -> list.photoListResponse != null && list.listView.getChildCount() > 0);

		assertEquals(12, list.photoListResponse.photoList.size());
		assertEquals(Arrays.asList("貓：你講咩？", "即時獎賞：今日最好笑", "戲院入面嘅觀眾"), ImageListTest.captions((ListView) list.listView).subList(0, 3));
	}
}
