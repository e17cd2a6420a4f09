package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppRun.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J21: a recaption made from a template and published. */
@RunWith(RobolectricTestRunner.class)
public class CreationTest {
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

	/** How many of the bitmap's pixels are near the colour. */
	static int pixels(Bitmap b, int rgb) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y), d = 0;
				for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((p >> s & 255) - (rgb >> s & 255)));
				if (d < 40) n++;
			}
		return n;
	}

	@Test
	public void publishesARecaption() throws Exception {
		loggedIn("1001", "jtoken-1001");
		RecaptionActivity rec = RecaptionTest.openRecaption();
		rowView(RecaptionTest.tab(rec, "TYPE_HOT").listView, 0).findViewById(R.id.btnCreation).performClick();
		android.content.Intent createIntent = org.robolectric.Shadows.shadowOf(rec).peekNextStartedActivity();
		CreationActivity c = next(rec, CreationActivity.class);
		until(() -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("老闆話");
		((EditText) c.findViewById(R.id.etBottomCaption)).setText("今日放假");
		c.findViewById(R.id.btnPublish).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> "已發佈".equals(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		// back on the templates, the template counts its new creation
		ShadowAlertDialog.getLatestDialog().cancel();
		c.finish();
		org.robolectric.Shadows.shadowOf(rec).receiveResult(createIntent, org.robolectric.Shadows.shadowOf(c).getResultCode(), org.robolectric.Shadows.shadowOf(c).getResultIntent());
		until(() -> "2".equals(RecaptionTest.text(rowView(RecaptionTest.tab(rec, "TYPE_HOT").listView, 0), R.id.tvCreationCount)));
		// the server holds the creation of template 6 with its captions, and its image shows the template and the captions
		com.google.gson.JsonObject creation = new com.google.gson.JsonParser().parse(http("http://api.captionapp.example/java/CaptionApp/apis/photo/recaption/6.json"))
				.getAsJsonObject().getAsJsonArray("photoList").get(0).getAsJsonObject();
		assertEquals("老闆話", creation.get("captionTop").getAsString());
		assertEquals("今日放假", creation.get("captionBottom").getAsString());
		byte[] jpeg = get(creation.get("imageHDUri").getAsString());
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertTrue(pixels(b, 0x4DB6AC) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(pixels(b, 0xFFFFFF) > 200); // the captions' white letters
		assertTrue(pixels(b, 0x000000) > 200); // and their black outline
	}
}
