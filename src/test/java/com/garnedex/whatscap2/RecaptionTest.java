package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppRun.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J19, J20: the recaption templates in their five tabs and the creations of one template. */
@RunWith(RobolectricTestRunner.class)
public class RecaptionTest {
	StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		server.useAsHttpProxy();
	}

	@After
	public void stopServer() {
		settle();
		server.stop();
	}

	/** The drawer's recaption category, once each of its five tabs shows its list or its message. */
	static RecaptionActivity openRecaption() {
		return openRecaption(main());
	}

	static RecaptionActivity openRecaption(MainActivity main) {
		clickRow(main.findViewById(R.id.lvMenu), "改字幕");
		RecaptionActivity rec = next(main, RecaptionActivity.class);
		until(() -> fragments(rec, RecaptionImageListFragment.class).size() == 5
				&& fragments(rec, RecaptionImageListFragment.class).stream().allMatch(RecaptionTest::shown));
		return rec;
	}

	static boolean shown(RecaptionImageListFragment f) {
		return f.listView.getAdapter() != null || f.llErrorView.getVisibility() == View.VISIBLE;
	}

	static RecaptionImageListFragment tab(android.support.v4.app.FragmentActivity a, String type) {
		for (RecaptionImageListFragment f : fragments(a, RecaptionImageListFragment.class))
			if (type.equals(f.strCurrentType)) return f;
		throw new AssertionError("no tab " + type);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void browsesTemplatesInFiveTabs() {
		loggedIn("1001", "jtoken-1001");
		RecaptionActivity rec = openRecaption();
		View template = rowView(tab(rec, "TYPE_HOT").listView, 0);
		assertEquals("by 阿芳", text(template, R.id.txtUser));
		assertEquals("1", text(template, R.id.tvCreationCount));
		assertEquals("by 阿芳", text(rowView(tab(rec, "TYPE_NEW").listView, 0), R.id.txtUser));
		assertEquals(2, rowCount(tab(rec, "TYPE_CREATION").listView));
		assertEquals("by 阿明", text(rowView(tab(rec, "TYPE_PUBLISH").listView, 0), R.id.txtUser));
		assertEquals(rec.getString(R.string.noitem_fav), tab(rec, "TYPE_FAV").txtErrorDesc.getText().toString());
	}

	@Test
	public void viewsTheCreationsOfATemplate() {
		RecaptionActivity rec = openRecaption();
		rowView(tab(rec, "TYPE_HOT").listView, 0).findViewById(R.id.btnViewCreation).performClick();
		ViewCreationActivity view = next(rec, ViewCreationActivity.class);
		until(() -> shown(tab(view, "TYPE_CREATION")));
		ListView list = tab(view, "TYPE_CREATION").listView;
		assertEquals(1, rowCount(list));
		assertEquals("by 阿明", text(rowView(list, 0), R.id.txtUser));
	}
}
