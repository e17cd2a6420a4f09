/*
 * Holds one parsed ad and does its network work. downloadBanner fetches and decodes the image
 * once, keeps it in dwBanner for later showings, and answers a BasicCallBack. logFig sends a
 * request to strLogUrl on its own thread. freeMemory drops the kept image, so the next
 * downloadBanner fetches it again. The fields are filled by ADTaker.dataProcess.
 */
package com.evnevo.AndroidApp.AD;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * One in-house ad of the ad list: its banner image, the page it opens (strUrlMode "BROWSER" opens
 * it outside the app, any other mode in ADActivity), how long it shows (ms), and the address
 * told of each showing.
 */
public class ADBean {

	public String strId;
	public String strImageUrl;
	public String strUrl;
	public String strUrlMode;
	public int intTiming;
	public String strLogUrl;

	protected Drawable dwBanner = null;

	/** Gives the banner (a BitmapDrawable) to cb, from memory or else downloaded on a worker thread. */
	public void downloadBanner(final _AbstractResourceTaker rt, final BasicCallBack<Drawable> cb) {
		// The field is read once into a local. Two calls made before the first download finishes
		// both download, and the last one to finish is kept.
		Drawable dw = dwBanner;
		if (dw != null) {
			// On this path cb runs on the caller's thread; after a download it runs on the worker
			// thread.
			cb.recivedData(dw);
			return;
		}
		new Thread() {
			public void run() {
				try {
					InputStream is = NetUtil.getResultInputStream(strImageUrl, _AbstractResourceTaker.HTTP_TIMEOUT, null, null);
					Bitmap bmp;
					// The stream is closed in the finally even when decoding throws.
					try {
						bmp = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
					// decodeStream returns null for bytes it cannot decode. That becomes an
					// IOException, so cb gets onFail and never a null banner.
					if (bmp == null)
						throw new IOException("Not an image: " + strImageUrl);
					dwBanner = new BitmapDrawable(rt.getResources(), bmp);
					cb.recivedData(dwBanner);
				} catch (Exception ex) {
					cb.onFail(ex);
				}
			}
		}.start();
	}

	/** Tells the ad host that the ad is shown. */
	public void logFig() {
		if (strLogUrl == null || strLogUrl.equals(""))
			return;
		new Thread() {
			public void run() {
				try {
					NetUtil.getResult(strLogUrl, _AbstractResourceTaker.HTTP_TIMEOUT);
				} catch (Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(ADBean.class.getName(), "log ad fail: " + strId, ex);
				}
			}
		}.start();
	}

	/** Lets go of the banner; a later showing downloads it again. */
	public void freeMemory() {
		dwBanner = null;
	}
}
