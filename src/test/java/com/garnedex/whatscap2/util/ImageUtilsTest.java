/*
 * Drives ImageUtils under Robolectric with PNG files made on the fly in the app's cache folder.
 * png() writes a solid blue picture of the asked size. save() hands it to saveImage with a
 * destination named after it, waits up to ten seconds for the callback through a one-slot queue,
 * and decodes what was written. The tests then read the decoded sizes and pixels, and check that a
 * file holding text gives null.
 */
package com.garnedex.whatscap2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evnevo.AndroidApp.BasicCallBack;
import com.garnedex.whatscap2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** saveImage: a copy scaled down (never up) to the limits, keeping its shape, with the watermark. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	static File png(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		File f = File.createTempFile("src", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	static Bitmap save(Activity act, File src, int watermark, int maxW, int maxH) throws Exception {
		// The queue carries the callback's outcome to this thread, whichever thread the callback
		// runs on; a failure puts the exception itself in, so the assert then prints it.
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		File des = new File(src.getParent(), "des_" + src.getName());
		ImageUtils.saveImage(act, src, des, watermark, maxW, maxH, new BasicCallBack<Boolean>() {
			public void recivedData(Boolean b) { result.add(b); }
			public void onFail(Exception ex) { result.add(ex); }
		});
		// Without a callback in ten seconds poll gives null, which fails this check as well.
		assertEquals(Boolean.TRUE, result.poll(10, TimeUnit.SECONDS));
		return BitmapFactory.decodeFile(des.getPath());
	}

	@Test
	public void saveImageScalesDownToTheLimitsOnly() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).get();

		// A 400×200 picture under a width limit of 100 is scaled by 100/400 = 0.25 to 100×50; the
		// huge height limit never binds.
		Bitmap wide = save(act, png(400, 200), -1, 100, 99999);
		assertEquals(100, wide.getWidth());
		assertEquals(50, wide.getHeight());

		// Here the height binds: 100/400 = 0.5 turns 200×400 into 50×100.
		Bitmap tall = save(act, png(200, 400), -1, 1000, 100);
		assertEquals(50, tall.getWidth());
		assertEquals(100, tall.getHeight());

		// 60×40 fits both limits and keeps its size. The first two calls pass -1 where this one
		// passes a drawable id.
		Bitmap small = save(act, png(60, 40), R.drawable.watermark, 1000, 99999);
		assertEquals(60, small.getWidth());
		assertEquals(40, small.getHeight());
		// the watermark lies across the bottom, the top keeps the picture
		assertEquals(Color.BLUE, small.getPixel(30, 2));
		assertTrue(small.getPixel(30, 39) != Color.BLUE);
	}

	@Test
	public void resizedBitmapOfAFileThatIsNoImageIsNull() throws Exception {
		File f = File.createTempFile("src", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		out.write("not a picture".getBytes("UTF-8"));
		out.close();
		assertNull(ImageUtils.getResizedBitmap(f, 0));
	}
}
