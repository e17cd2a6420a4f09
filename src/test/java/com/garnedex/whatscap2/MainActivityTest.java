/*
 * Drives the Java app's MainActivity in a Hong Kong Chinese locale on a 360dp by 2000dp screen.
 * The tests check the home tabs after start, then the drawer and face menus, which switch the
 * activity from its home pager to a second pager for a chosen tag, category or subcategory. Each
 * test reaches home first and taps visible texts. It then waits on a condition of the lambda it
 * passes before asserting titles, pager positions and which photo captions show or stay hidden.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import start.JavaAppStart;

/** The Java app's start and its drawer menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class MainActivityTest extends JavaJobBase {
	/**
	 * Titles come from the home pager's adapter in page order, not from the tab views, so a page
	 * off screen still counts and the whole row compares in one assertion.
	 */
	static List<String> tabs(MainActivity main) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < main.viewPager.getAdapter().getCount(); i++)
			titles.add(main.viewPager.getAdapter().getPageTitle(i).toString());
		return titles;
	}

	@Test
	public void theStartLoadsUnderTheLoadingDialogThenShowsTheHomeTabs() {
		// Holding the server keeps the start on its loading dialog, so the dialog's two texts can
		// be waited for before the release lets the start go on to home.
		server.hold();
		MainActivity main = JavaAppStart.launch(server).get();
		until("the loading dialog", () -> texts().containsAll(Arrays.asList("請稍候", "正在從伺服器下載資料…")));
		server.release();
		JavaAppStart.home(main);

		// the server's custom tab (category 7) between Recommend and Bookmarks; Recommend shown
		assertEquals(Arrays.asList("熱門", "最新", "推介", "節日", "收藏"), tabs(main));
		// Index 2 is 推介, the third of the five titles above.
		assertEquals(2, main.viewPager.getCurrentItem());
		List<String> shown = texts();
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("上載你的圖片", "貓：你講咩？", "上載： 阿芳", "#貓")));
		// The adult-content filter prompt is also expected over the home screen after start.
		assertTrue(shown.contains("要開啟成人內容過濾嗎？"));
		assertTrue(JavaAppStart.listsLoaded(main));
	}

	@Test
	public void theDrawerOpensATagNatureAndATagsPhotos() {
		MainActivity main = home();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false); // its slide stalls under Robolectric
		tap("事物");
		until("the nature's tags", () -> texts().contains("狗"));
		tap("貓");
		until("the tag's lists", () -> JavaAppStart.listsLoaded(main) && main.viewPager2.getVisibility() == View.VISIBLE);

		// the tag's New | Hot | Bookmarks, on Hot: the photos tagged 貓
		assertEquals("貓", main.getSupportActionBar().getTitle());
		// The home pager is gone while the tag's pager shows, opened at index 1, the second of its
		// three pages.
		assertEquals(View.GONE, main.viewPager.getVisibility());
		assertEquals(1, main.viewPager2.getCurrentItem());
		List<String> shown = texts();
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("貓：你講咩？", "即時獎賞：貓貓")));
		// 星期一嘅我 is in the home lists but must be absent here, so the page holds only the tag's
		// photos.
		assertTrue(shown.toString(), !shown.contains("星期一嘅我"));
	}

	@Test
	public void theCategoryMenusAllRowLoadsTheWholeCategory() {
		MainActivity main = home();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false); // its slide stalls under Robolectric
		tap("搞笑");
		until("the category's subcategories", () -> texts().contains("動物"));
		// 全部 asks for the category as a whole rather than one of its subcategories, such as 動物.
		tap("全部");
		until("the category's lists", () -> JavaAppStart.listsLoaded(main) && main.viewPager2.getVisibility() == View.VISIBLE);

		assertEquals("搞笑", main.getSupportActionBar().getTitle());
		List<String> shown = texts();
		// Two photos of the category must show while 戲院入面嘅觀眾 must not.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("星期一嘅我", "貓：你講咩？")) && !shown.contains("戲院入面嘅觀眾"));
	}

	@Test
	public void theFaceMenuLoadsTheSubcategoryChosen() {
		MainActivity main = home();
		// The face menu is tapped without opening the drawer, and its subcategories are asserted
		// straight away with no wait.
		tap("表情");
		assertTrue(texts().containsAll(Arrays.asList("無言", "大笑")));
		tap("無言");
		until("the subcategory's lists", () -> JavaAppStart.listsLoaded(main) && main.viewPager2.getVisibility() == View.VISIBLE);

		assertEquals("無言", main.getSupportActionBar().getTitle());
		List<String> shown = texts();
		// The subcategory's own photo must show and the home list's 貓：你講咩？ must not.
		assertTrue(shown.toString(), shown.contains("表情：無言") && !shown.contains("貓：你講咩？"));
	}
}
