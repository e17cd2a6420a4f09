/*
 * Runs the app in Robolectric against the stub server and checks ad photos from both ends: what
 * the screens do on a tap, and what the server counted. Each test starts from the home screen that
 * start() opens into main. count() reads an ad photo's view, click or share counter from the
 * server's state. After each tap the tests poll that counter with until() rather than reading it
 * once.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.util.ShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.JavaServerState;
import stubserver.StubServer;

/** Ad photos: a row among a list's photos (seen, shared, opened) and the free giveaway list (shared to Facebook). */
@RunWith(RobolectricTestRunner.class)
public class AdPhotoTest extends JavaJobBase {
	MainActivity main;

	@Before
	public void start() throws Exception {
		main = home();
	}

	/**
	 * A counter key the ad photo's state lacks gives a NullPointerException. The stub server
	 * numbers ad photos 9000 plus their place in its seed, so 9001 is the first seeded ad and 9002
	 * the second.
	 */
	static long count(StubServer server, long id, String what) {
		return JavaServerState.adPhoto(server, id).get(what).getAsLong();
	}

	@Test
	public void adPhotoRowIsCountedSharedAndOpensItsSection() {
		View ad = row(main, "新功能：自拍改圖"); // ad photo 9001, after five photos of the recommend list
		// Any positive count passes, so a row that is bound and counted more than once still
		// passes.
		until("the view counted", () -> count(server, 9001, "views") > 0);
		until("the photo", () -> ((ImageView) ad.findViewById(R.id.ivCaptureImage)).getDrawable() != null);

		click(ad, R.id.btnShare);
		shadowOf(dialog(main)).clickOnItem(9); // Other
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent, so the shared text is read from its
		// EXTRA_INTENT.
		assertEquals("快啲試下自拍改圖", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Exactly one: a single tap on Other must report a single share.
		until("the share counted", () -> count(server, 9001, "shares") == 1);

		click(ad, R.id.ivCaptureImage); // whatscap://feature/1: the selfie feature's camera
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraTakeActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(1L, (long) ((ExtraFeatureSelfieBean) camera.getSerializableExtra("EXTRA_DATA_EXTRAFEATURE")).id);
		until("the click counted", () -> count(server, 9001, "clicks") == 1);
	}

	@Test
	public void freeGiveawayListSharesToFacebook() {
		menu(main, "免費送禮");
		AdPhotoListActivity list = next(main, AdPhotoListActivity.class);
		View partner = row(list, "合作夥伴推介"); // ad photo 9002, with the Facebook share button
		click(partner, R.id.btnFBLogin); // logged out: Facebook login, social connect, then the share
		until("the share", () -> ShadowToast.showedToast(list.getString(R.string.fb_shareimage_success)));
		assertTrue(social().isLogin());
		assertTrue(count(server, 9002, "shares") > 0);

		click(partner, R.id.ivCaptureImage);
		Intent web = shadowOf(list).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.example.com/", web.getStringExtra("EXTRA_URL"));
	}

	@Test
	public void adShareDialogCopiesTheLink() {
		AdPhotoBean partner = new AdPhotoBean();
		partner.photoid = 9002;
		// The dialog is built directly with only the copy-URL target, so item 0 is copy link. The
		// bean carries just the photo id, which the stub server knows as the second seeded ad.
		AlertDialog share = new ShareAlertDialogBuilder(main, rat(), rat().getRTPlug(), new String[] {ShareUtil.SHARETO_COPYURL}, null, partner).create();
		share.show();
		shadowOf(share).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		until("the link", clip::hasPrimaryClip);
		assertEquals("http://www.example.com/", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
