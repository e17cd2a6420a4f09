/*
 * These tests check the ad views under Robolectric. First, the interstitial dialog shown at
 * start-up. Second, the main screen's top banner, whose click opens either the browser or the
 * in-app ad screen. Third, the ad rows of the photo list. Server settings for the rows are written
 * into the stub server's state before home() starts the app, so they must precede it. inHouseAd
 * waits until an ImageView with a drawable appears anywhere under an ad view, then returns it.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evnevo.AndroidApp.AD.ADActivity;
import com.evnevo.AndroidApp.AD.ADView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.JavaAppStart;
import stubserver.JavaServerState;

/** The ad views: the interstitial at the start, the top banner, and the banner and mega rows of a list. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends JavaJobBase {
	/** The in-house ad's image an ADView shows, once loaded. */
	static ImageView inHouseAd(View adView) {
		// Waits first, then searches again at 633 for the same first match, since until does not
		// pass back the view it found.
		until("the in-house ad", () -> find(adView, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null) != null);
		return (ImageView) find(adView, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null);
	}

	@Test
	public void interstitialAndTopBanner() {
		MainActivity main = startMain();
		// The interstitial is picked as the showing dialog whose window holds an ADView; get
		// throws if none is found.
		Dialog interstitial = ShadowDialog.getShownDialogs().stream()
			.filter(d -> d.isShowing() && find(d.getWindow().getDecorView(), v -> v instanceof ADView) != null).findFirst().get();
		inHouseAd(interstitial.getWindow().getDecorView()); // crazy1, from the crazy ad source's list
		JavaAppStart.firstRun(main, false);

		inHouseAd(main.findViewById(R.id.adView)).performClick(); // banner2 (in the app) or banner1 (browser), as shown
		Intent open = shadowOf(main).getNextStartedActivity();
		// Either outcome is accepted because which banner is shown varies. A VIEW intent carries
		// the URL as data, while the in-app screen gets it as the "url" extra.
		if (Intent.ACTION_VIEW.equals(open.getAction()))
			assertEquals("http://www.example.com/", open.getDataString());
		else {
			assertEquals(ADActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("http://www.example.com/promo", open.getStringExtra("url"));
		}
	}

	@Test
	public void bannerRowAmongThePhotos() {
		adEveryThreePhotos();
		MainActivity main = home();
		View banner = scrollTo(JavaAppStart.shownList(main), "the banner row", v -> v instanceof ADView && v.getId() == R.id.adView);
		// The row's parent is the ListView itself, so getPositionForView gives the row's adapter
		// position.
		ListView list = (ListView) banner.getParent(); // the ADView is the row
		int at = list.getPositionForView(banner);
		list.setSelection(at - 1); // its next showing loads the next in-house ad
		until("the scroll", () -> true);
		list.setSelection(at);
		inHouseAd(banner);
	}

	/** An ad row after every three photos: the shown list's second ad row is a banner (or a mega ad). */
	void adEveryThreePhotos() {
		// Must run before home(), since the setting is only written into the stub server's state.
		JavaServerState.setting(server).addProperty("adperitems", 3);
	}

	@Test
	public void megaRowFromTheAdNetwork() {
		adEveryThreePhotos();
		// Zero banners and one mega ad make the second ad row a mega ad.
		JavaServerState.setting(server).addProperty("adbannercount", 0); // the second ad row: a mega ad
		JavaServerState.setting(server).addProperty("admegacount", 1);
		View mega = scrollTo(JavaAppStart.shownList(home()), "the mega row", v -> v instanceof PublisherAdView);
		// A height above zero means the row has been laid out with the network's loaded ad.
		until("the ad", () -> mega.getHeight() > 0);
	}
}
