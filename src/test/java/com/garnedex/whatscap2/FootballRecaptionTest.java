package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J22: the football templates, captioned and shared. */
@RunWith(RobolectricTestRunner.class)
public class FootballRecaptionTest {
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

	static FootballRecaptionActivity openFootball(MainActivity main) {
		clickRow(main.findViewById(R.id.lvMenu), "足球改字幕");
		FootballRecaptionActivity fr = next(main, FootballRecaptionActivity.class);
		until(() -> fragments(fr, FootballRecaptionImageListFragment.class).size() == 3
				&& fragments(fr, FootballRecaptionImageListFragment.class).stream().allMatch(f -> f.listView.getAdapter() != null || f.llErrorView.getVisibility() == View.VISIBLE));
		return fr;
	}

	static FootballRecaptionImageListFragment tab(FootballRecaptionActivity fr, String type) {
		for (FootballRecaptionImageListFragment f : fragments(fr, FootballRecaptionImageListFragment.class))
			if (type.equals(f.strCurrentType)) return f;
		throw new AssertionError("no tab " + type);
	}

	@Test
	public void captionsAndSharesAFootballTemplate() throws Exception {
		FootballRecaptionActivity fr = openFootball(main());
		View template = rowView(tab(fr, "TYPE_HOT").listView, 0);
		assertEquals("上載： 大偉", ((TextView) template.findViewById(R.id.txtUser)).getText().toString());
		template.findViewById(R.id.btnCreate).performClick();
		FootballRecaptionCreateActivity c = next(fr, FootballRecaptionCreateActivity.class);
		until(() -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("入波");
		((EditText) c.findViewById(R.id.etBottomCaption)).setText("好波");
		until(() -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		shadowOf(c).clickMenuItem(R.id.action_share_other);
		Intent chooser = shadowOf(c).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Bitmap b = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(CreationTest.pixels(b, 0xAED581) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(CreationTest.pixels(b, 0xFFFFFF) > 200); // the captions
		assertTrue(CreationTest.pixels(b, 0x000000) > 200);
		until(() -> {
			try {
				return http("http://api.captions.example/java/WhatsCAP/apis/photo/recaption/28/hot/1.json").contains("\"totalShare\":1,");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}); // the share counted
	}

	@Test
	public void theFootballListIsNotTheRecaptionListSeenBefore() {
		MainActivity main = main();
		RecaptionActivity rec = RecaptionTest.openRecaption(main);
		rec.finish();
		FootballRecaptionActivity fr = openFootball(main);
		View template = rowView(tab(fr, "TYPE_HOT").listView, 0);
		assertEquals("上載： 大偉", ((TextView) template.findViewById(R.id.txtUser)).getText().toString());
	}
}
