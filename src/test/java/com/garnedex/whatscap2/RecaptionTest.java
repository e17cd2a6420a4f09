/*
 * Walks the recaption and football-recaption screens reached from the drawer, asserting on their
 * list fragments' fields directly. Helpers wait until every tab has either rows or its error
 * message, then look tabs up by strCurrentType. The tests read rows by tab and follow buttons to
 * the creation screens, where they type captions and publish or share. Each outcome is checked at
 * both ends: the rows' names and counts, and the server's stored creation, like count or share
 * total, down to the pixels of the rendered image.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.JavaServerState;

/** The recaption templates in their five tabs, a creation liked, the creations of one, a recaption published; the football templates captioned and shared. */
@RunWith(RobolectricTestRunner.class)
public class RecaptionTest extends JavaJobBase {
	/** The drawer's recaption category, once each of its five tabs shows its list or its message. */
	static RecaptionActivity openRecaption(MainActivity main) {
		menu(main, "改字幕");
		RecaptionActivity rec = next(main, RecaptionActivity.class);
		// All five fragments must exist, and each must have an adapter or a visible error view. An
		// empty tab such as TYPE_FAV, which shows only its message, therefore does not hold up the
		// wait.
		until("the templates", () -> fragments(rec, RecaptionImageListFragment.class).size() == 5
				&& fragments(rec, RecaptionImageListFragment.class).stream().allMatch(RecaptionTest::shown));
		return rec;
	}

	static boolean shown(RecaptionImageListFragment f) {
		return f.listView.getAdapter() != null || f.llErrorView.getVisibility() == View.VISIBLE;
	}

	/**
	 * A missing type fails the test instead of returning null.
	 */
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
		loggedIn();
		RecaptionActivity rec = openRecaption(startMain());
		View template = rowView(tab(rec, "TYPE_HOT").listView, 0);
		assertEquals("by 阿芳", text(template, R.id.txtUser));
		// The hot template counts 1 creation here; publishesARecaption expects 2 after publishing.
		assertEquals("1", text(template, R.id.tvCreationCount));
		assertEquals("by 阿芳", text(rowView(tab(rec, "TYPE_NEW").listView, 0), R.id.txtUser));
		// The creations tab holds two rows.
		assertEquals(2, rowCount(tab(rec, "TYPE_CREATION").listView));
		assertEquals("by 阿明", text(rowView(tab(rec, "TYPE_PUBLISH").listView, 0), R.id.txtUser));
		assertEquals(rec.getString(R.string.noitem_fav), tab(rec, "TYPE_FAV").txtErrorDesc.getText().toString());
	}

	@Test
	public void viewsTheCreationsOfATemplate() {
		RecaptionActivity rec = openRecaption(startMain());
		rowView(tab(rec, "TYPE_HOT").listView, 0).findViewById(R.id.btnViewCreation).performClick();
		ViewCreationActivity view = next(rec, ViewCreationActivity.class);
		until("the creations", () -> shown(tab(view, "TYPE_CREATION")));
		ListView list = tab(view, "TYPE_CREATION").listView;
		assertEquals(1, rowCount(list));
		assertEquals("by 阿明", text(rowView(list, 0), R.id.txtUser));
	}

	@Test
	public void publishesARecaption() {
		loggedIn();
		RecaptionActivity rec = openRecaption(startMain());
		rowView(tab(rec, "TYPE_HOT").listView, 0).findViewById(R.id.btnCreation).performClick();
		// Peeking leaves the started intent queued for next, and keeps a copy so the creation
		// screen's result can be routed back under it.
		Intent createIntent = shadowOf(rec).peekNextStartedActivity();
		CreationActivity c = next(rec, CreationActivity.class);
		until("the template", () -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("老闆話");
		((EditText) c.findViewById(R.id.etBottomCaption)).setText("今日放假");
		c.findViewById(R.id.btnPublish).performClick();
		// The positive button confirms the publish; the wait is for the 已發佈 answer.
		press(dialog(c), AlertDialog.BUTTON_POSITIVE);
		until("the answer", () -> texts().contains("已發佈"));
		// back on the templates, the template counts its new creation
		dialog(c).cancel();
		c.finish();
		shadowOf(rec).receiveResult(createIntent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		until("the count", () -> "2".equals(text(rowView(tab(rec, "TYPE_HOT").listView, 0), R.id.tvCreationCount)));
		// the server holds the creation of template 6 with its captions, and its image shows the template and the captions
		JsonObject creation = new JsonParser().parse(ask("GET", "http://api.captionapp.example/java/CaptionApp/apis/photo/recaption/6.json"))
				.getAsJsonObject().getAsJsonArray("photoList").get(0).getAsJsonObject();
		assertEquals("老闆話", creation.get("captionTop").getAsString());
		assertEquals("今日放假", creation.get("captionBottom").getAsString());
		// imageHDUri is fetched from the server, so the pixels checked are those of the uploaded
		// image.
		byte[] jpeg = fetch("GET", creation.get("imageHDUri").getAsString());
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertTrue(pixels(b, 0x4DB6AC) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(pixels(b, 0xFFFFFF) > 200); // the captions' white letters
		assertTrue(pixels(b, 0x000000) > 200); // and their black outline
	}

	@Test
	public void likesACreation() {
		RecaptionActivity rec = openRecaption(startMain());
		ListView list = tab(rec, "TYPE_CREATION").listView;
		View page = page(rec.findViewById(R.id.pager), 2); // the 創作 tab
		View like = scrollTo(page, "a creation", v -> v.getId() == R.id.btnLike);
		// From the like button, the loop climbs parents until the list's direct child, the row, so
		// the row's name and count can be read.
		View row = like;
		while (row.getParent() != list) row = (View) row.getParent();
		TextView count = row.findViewById(R.id.txtLikeCount);
		assertEquals("by 阿芳", text(row, R.id.txtUser)); // photo 9, 3 likes
		assertEquals("3", count.getText().toString());
		noWorkerThrows(() -> {
			like.performClick();
			// The count shown rises from 3 to 4 after the click.
			until("the like", () -> "4".equals(count.getText().toString()));
		});
		assertEquals("[9]", rat().getFavPhotoId("recaptionlikephotos").toString());
		assertTrue(like.isSelected() && !like.isClickable());
		// The server's photo 9 counts 4 likes, one more than the 3 shown before.
		assertEquals(4, JavaServerState.photo(server, 9).get("like").getAsInt());
	}

	/** The drawer's football category, once each of its three tabs shows its list or its message. */
	static FootballRecaptionActivity openFootball(MainActivity main) {
		menu(main, "足球改字幕");
		FootballRecaptionActivity fr = next(main, FootballRecaptionActivity.class);
		// The same settling rule as openRecaption, for three tabs.
		until("the football templates", () -> fragments(fr, FootballRecaptionImageListFragment.class).size() == 3
				&& fragments(fr, FootballRecaptionImageListFragment.class).stream().allMatch(f -> f.listView.getAdapter() != null || f.llErrorView.getVisibility() == View.VISIBLE));
		return fr;
	}

	static View firstHotFootball(FootballRecaptionActivity fr) {
		for (FootballRecaptionImageListFragment f : fragments(fr, FootballRecaptionImageListFragment.class))
			if ("TYPE_HOT".equals(f.strCurrentType)) return rowView(f.listView, 0);
		throw new AssertionError("no hot tab");
	}

	@Test
	public void captionsAndSharesAFootballTemplate() {
		FootballRecaptionActivity fr = openFootball(startMain());
		View template = firstHotFootball(fr);
		assertEquals("上載： 大偉", text(template, R.id.txtUser));
		template.findViewById(R.id.btnCreate).performClick();
		FootballRecaptionCreateActivity c = next(fr, FootballRecaptionCreateActivity.class);
		until("the template", () -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("入波");
		((EditText) c.findViewById(R.id.etBottomCaption)).setText("好波");
		// The caption's view must be laid out with a width before the share, so the shared image
		// includes it.
		until("the caption", () -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		shadowOf(c).clickMenuItem(R.id.action_share_other);
		// The share menu item starts a chooser wrapping an ACTION_SEND intent, whose stream Uri is
		// a file path decoded below.
		Intent chooser = shadowOf(c).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Bitmap b = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(pixels(b, 0xAED581) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(pixels(b, 0xFFFFFF) > 200); // the captions
		assertTrue(pixels(b, 0x000000) > 200);
		// The share is counted on the server once the hot list of template 28 reports totalShare
		// 1.
		until("the share counted", () -> ask("GET", "http://api.captions.example/java/WhatsCAP/apis/photo/recaption/28/hot/1.json").contains("\"totalShare\":1,"));
	}

	@Test
	public void footballCreationWithoutItsTemplateShowsTheError() {
		// Started with no extras, the screen has no template to load and shows
		// error_getphotoidfail.
		FootballRecaptionCreateActivity c = open(FootballRecaptionCreateActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FootballRecaptionCreateActivity.class));
		AlertDialog error = dialog(c);
		assertEquals(c.getString(R.string.error_getphotoidfail), message(error));
		// Cancelling the error dialog closes the screen.
		error.cancel();
		until("the screen closed", c::isFinishing);
	}

	@Test
	public void theFootballListIsNotTheRecaptionListSeenBefore() {
		MainActivity main = startMain();
		// The recaption screen is opened and finished first. The football list must still show its
		// own uploader, 大偉, not the recaption rows seen before.
		openRecaption(main).finish();
		assertEquals("上載： 大偉", text(firstHotFootball(openFootball(main)), R.id.txtUser));
	}
}
