package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import start.JavaAppStart;
import start.Screens;
import stubserver.StubServer;

/** The Java app's start (J1) and its drawer menu (J2), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class MainActivityTest {

	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static List<String> tabs(MainActivity main) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < main.viewPager.getAdapter().getCount(); i++)
			titles.add(main.viewPager.getAdapter().getPageTitle(i).toString());
		return titles;
	}

	/** The app as it stands after its start: home tabs loaded, the first run's questions answered. */
	static MainActivity home(StubServer server) {
		MainActivity main = JavaAppStart.launch(server).get();
		JavaAppStart.home(main);
		Screens.INSTANCE.tap(main.getString(R.string.btnCancel)); // the interstitial ad
		Screens.INSTANCE.tap(main.getString(R.string.filter_msg_no));
		return main;
	}

	@Test
	public void theStartLoadsUnderTheLoadingDialogThenShowsTheHomeTabs() {
		server.hold();
		MainActivity main = JavaAppStart.launch(server).get();
		Screens.INSTANCE.idleFor(100);
		assertTrue(Screens.INSTANCE.texts().containsAll(Arrays.asList("請稍候", "正在從伺服器下載資料…")));
		server.release();
		JavaAppStart.home(main);

		// the server's custom tab (category 7) between Recommend and Bookmarks; Recommend shown
		assertEquals(Arrays.asList("熱門", "最新", "推介", "節日", "收藏"), tabs(main));
		assertEquals(2, main.viewPager.getCurrentItem());
		List<String> shown = Screens.INSTANCE.texts();
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("上載你的圖片", "貓：你講咩？", "上載： 阿芳", "#貓")));
		assertTrue(shown.contains("要開啟成人內容過濾嗎？"));
		assertTrue(JavaAppStart.listsLoaded(main));
	}

	@Test
	public void theDrawerOpensATagNatureAndATagsPhotos() {
		MainActivity main = home(server);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false); // its slide stalls under Robolectric
		Screens.INSTANCE.tap("事物");
		Screens.INSTANCE.idleUntil(10000, () -> Screens.INSTANCE.texts().contains("狗"));
		Screens.INSTANCE.tap("貓");
		Screens.INSTANCE.idleUntil(10000, () -> JavaAppStart.listsLoaded(main) && main.viewPager2.getVisibility() == View.VISIBLE);

		// the tag's New | Hot | Bookmarks, on Hot: the photos tagged 貓
		assertEquals("貓", main.getSupportActionBar().getTitle());
		assertEquals(View.GONE, main.viewPager.getVisibility());
		assertEquals(1, main.viewPager2.getCurrentItem());
		List<String> shown = Screens.INSTANCE.texts();
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("貓：你講咩？", "即時獎賞：貓貓")));
		assertTrue(shown.toString(), !shown.contains("星期一嘅我"));
	}

	@Test
	public void theFaceMenuLoadsTheSubcategoryChosen() {
		MainActivity main = home(server);
		Screens.INSTANCE.tap("表情");
		assertTrue(Screens.INSTANCE.texts().containsAll(Arrays.asList("無言", "大笑")));
		Screens.INSTANCE.tap("無言");
		Screens.INSTANCE.idleUntil(10000, () -> JavaAppStart.listsLoaded(main) && main.viewPager2.getVisibility() == View.VISIBLE);

		assertEquals("無言", main.getSupportActionBar().getTitle());
		List<String> shown = Screens.INSTANCE.texts();
		assertTrue(shown.toString(), shown.contains("表情：無言") && !shown.contains("貓：你講咩？"));
	}
}
