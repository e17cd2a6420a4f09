package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J50, J51: a caption image picked for another app, and as a photo comment. */
@RunWith(RobolectricTestRunner.class)
public class PickImageTest {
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

	/** The app's picker as the manifest offers it for the intent. */
	static PickImageActivity picker(Intent intent) {
		ResolveInfo target = null;
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
			if (r.activityInfo.name.endsWith(".PickImageActivity")) target = r;
		PickImageActivity pick = start(PickImageActivity.class, intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		until(() -> !fragments(pick, PickImageListFragment.class).isEmpty()
				&& fragments(pick, PickImageListFragment.class).get(0).listView.getAdapter() != null);
		return pick;
	}

	/** Picks the first photo of the hot list and confirms. */
	static void pickFirst(PickImageActivity pick) {
		PickImageListFragment hot = null;
		for (PickImageListFragment f : fragments(pick, PickImageListFragment.class))
			if ("TYPE_HOT".equals(f.strCurrentType)) hot = f;
		View row = rowView(hot.listView, 0);
		until(() -> ((ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		row.findViewById(R.id.btnShare).performClick();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(pick::isFinishing);
	}

	@Test
	public void picksAPhotoForAnotherApp() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_PICK).setType("image/*"));
		pickFirst(pick);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Bitmap b = BitmapFactory.decodeFile(shadowOf(pick).getResultIntent().getData().getPath());
		// the hot list's first photo, the server's 360x480 green one
		assertEquals(360, b.getWidth());
		assertEquals(0xFF81C784, b.getPixel(5, 5));
	}

	@Test
	public void picksAPhotoAsAComment() throws Exception {
		MainActivity main = main();
		until(() -> fragments(main, ImageListFragment.class).stream().anyMatch(f -> "TYPE_HOT".equals(f.strCurrentType) && f.listView != null && f.listView.getAdapter() != null));
		ImageListFragment hot = fragments(main, ImageListFragment.class).stream().filter(f -> "TYPE_HOT".equals(f.strCurrentType)).findFirst().get();
		View row = rowView(hot.listView, 0);
		long commented = ((com.garnedex.whatscap2.bean.PhotoBean) hot.photoListResponse.photoList.get(0)).photoid;
		row.findViewById(R.id.txtComment).performClick();
		until(() -> main.getSupportFragmentManager().findFragmentByTag("CommentDialog") != null);
		com.garnedex.whatscap2.Widget.CommentDialog comments = (com.garnedex.whatscap2.Widget.CommentDialog) main.getSupportFragmentManager().findFragmentByTag("CommentDialog");
		android.app.Dialog d = comments.getDialog();
		d.findViewById(R.id.etComment).performClick(); // logs in with Facebook first
		until(() -> com.garnedex.whatscap2.util.SocialUtil.getInstance(main, ResourceTaker.getInstance(main)).isLogin());
		d.findViewById(R.id.btnPickImage).performClick();
		Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		PickImageActivity pick = start(PickImageActivity.class, pickIntent);
		until(() -> !fragments(pick, PickImageListFragment.class).isEmpty()
				&& fragments(pick, PickImageListFragment.class).get(0).listView.getAdapter() != null);
		pickFirst(pick);
		shadowOf(main).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		until(() -> {
			try {
				return http("http://api.captionapp.example/java/CaptionApp/apis/photo/getcomment/" + commented + ".json?page=1").contains("\"photo\":{");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void picksARecaptionMadeForAnotherApp() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		until(() -> pick.findViewById(R.id.lvMenu) != null && row(pick.findViewById(R.id.lvMenu), "改字幕") >= 0);
		clickRow(pick.findViewById(R.id.lvMenu), "改字幕");
		PickRecaptionActivity rec = next(pick, PickRecaptionActivity.class);
		until(() -> fragments(rec, PickRecaptionImageListFragment.class).stream().anyMatch(f -> "TYPE_HOT".equals(f.strCurrentType) && f.listView.getAdapter() != null));
		PickRecaptionImageListFragment hot = fragments(rec, PickRecaptionImageListFragment.class).stream().filter(f -> "TYPE_HOT".equals(f.strCurrentType)).findFirst().get();
		rowView(hot.listView, 0).findViewById(R.id.btnCreation).performClick();
		Intent createIntent = shadowOf(rec).peekNextStartedActivity();
		PickImageCreationActivity c = next(rec, PickImageCreationActivity.class);
		until(() -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((android.widget.EditText) c.findViewById(R.id.etTopCaption)).setText("老闆話");
		until(() -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		c.findViewById(R.id.btnShare).performClick();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(c::isFinishing);
		// the picked image goes up through the recaption list and the picker to the other app
		shadowOf(rec).receiveResult(createIntent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertTrue(rec.isFinishing());
		Intent recIntent = rec.getIntent();
		shadowOf(pick).receiveResult(recIntent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Bitmap b = BitmapFactory.decodeFile(shadowOf(pick).getResultIntent().getData().getPath());
		assertTrue(CreationTest.pixels(b, 0x4DB6AC) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(CreationTest.pixels(b, 0xFFFFFF) > 100); // the caption
	}

	/** The picker's drawer row, once the menu lists it. */
	static void openFromMenu(PickImageActivity pick, String row) {
		until(() -> pick.findViewById(R.id.lvMenu) != null && row(pick.findViewById(R.id.lvMenu), row) >= 0);
		clickRow(pick.findViewById(R.id.lvMenu), row);
	}

	@Test
	public void picksFromTheTop50() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_PICK).setType("image/*"));
		openFromMenu(pick, "TOP 50");
		PickTop50ImageListActivity top = next(pick, PickTop50ImageListActivity.class);
		until(() -> !fragments(top, PickImageListFragment.class).isEmpty() && fragments(top, PickImageListFragment.class).get(0).listView.getAdapter() != null);
		View row = rowView(fragments(top, PickImageListFragment.class).get(0).listView, 0);
		until(() -> ((ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		row.findViewById(R.id.btnShare).performClick();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(top::isFinishing);
		shadowOf(pick).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// the most liked photo, the server's green one
		assertEquals(0xFF81C784, BitmapFactory.decodeFile(shadowOf(pick).getResultIntent().getData().getPath()).getPixel(5, 5));
	}

	@Test
	public void capturesAFootballRecaptionForAnotherApp() {
		android.net.Uri output = android.net.Uri.parse("content://com.example.notes.files/photo.jpg");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, out);
		PickImageActivity pick = picker(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output));
		openFromMenu(pick, "足球改字幕");
		PickFootballRecaptionActivity fr = next(pick, PickFootballRecaptionActivity.class);
		until(() -> fragments(fr, PickFootballRecaptionImageListFragment.class).stream().anyMatch(f -> "TYPE_HOT".equals(f.strCurrentType) && f.listView.getAdapter() != null));
		PickFootballRecaptionImageListFragment hot = fragments(fr, PickFootballRecaptionImageListFragment.class).stream().filter(f -> "TYPE_HOT".equals(f.strCurrentType)).findFirst().get();
		rowView(hot.listView, 0).findViewById(R.id.btnCreate).performClick();
		Intent createIntent = shadowOf(fr).peekNextStartedActivity();
		PickFootballRecaptionCreateActivity c = next(fr, PickFootballRecaptionCreateActivity.class);
		until(() -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((android.widget.EditText) c.findViewById(R.id.etTopCaption)).setText("入波");
		until(() -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		shadowOf(c).clickMenuItem(R.id.action_share_other);
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(c::isFinishing);
		shadowOf(fr).receiveResult(createIntent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		shadowOf(pick).receiveResult(fr.getIntent(), shadowOf(fr).getResultCode(), shadowOf(fr).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Bitmap b = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		assertTrue(CreationTest.pixels(b, 0xAED581) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(CreationTest.pixels(b, 0xFFFFFF) > 100); // the caption
	}

	@Test
	public void picksACreationOfATemplate() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_PICK).setType("image/*"));
		openFromMenu(pick, "改字幕");
		PickRecaptionActivity rec = next(pick, PickRecaptionActivity.class);
		until(() -> fragments(rec, PickRecaptionImageListFragment.class).stream().anyMatch(f -> "TYPE_HOT".equals(f.strCurrentType) && f.listView.getAdapter() != null));
		PickRecaptionImageListFragment hot = fragments(rec, PickRecaptionImageListFragment.class).stream().filter(f -> "TYPE_HOT".equals(f.strCurrentType)).findFirst().get();
		rowView(hot.listView, 0).findViewById(R.id.btnViewCreation).performClick();
		Intent viewIntent = shadowOf(rec).peekNextStartedActivity();
		PickViewCreationActivity view = next(rec, PickViewCreationActivity.class);
		until(() -> !fragments(view, PickRecaptionImageListFragment.class).isEmpty() && fragments(view, PickRecaptionImageListFragment.class).get(0).listView.getAdapter() != null);
		View row = rowView(fragments(view, PickRecaptionImageListFragment.class).get(0).listView, 0);
		until(() -> ((ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		row.findViewById(R.id.btnShare).performClick();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(view::isFinishing);
		shadowOf(rec).receiveResult(viewIntent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		shadowOf(pick).receiveResult(rec.getIntent(), shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// the template's one creation on the server
		assertEquals(0xFF4DB6AC, BitmapFactory.decodeFile(shadowOf(pick).getResultIntent().getData().getPath()).getPixel(5, 5));
	}
}
