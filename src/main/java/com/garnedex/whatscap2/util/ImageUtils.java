/*
 * Static helpers for the app's images. They handle the gallery and temp folders, JPEG and PNG
 * writing, square and view-rendered bitmaps, and watermarking and downscaling. saveImage runs
 * decoding, scaling, watermarking and writing on a new thread and reports through a BasicCallBack.
 * saveImageToGallery chains onto it to broadcast a media-scanner request once the file is written.
 */
package com.garnedex.whatscap2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image files of the app: the gallery and temp folders, watermarked and scaled copies, views
 * rendered to bitmaps.
 */
public class ImageUtils {

	/**
	 * The public pictures folder, where downloads and creations are saved; null when it cannot be
	 * created (no external storage).
	 */
	public static File getGalleryFolder() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// mkdirs can fail, so the result is checked again below rather than assumed.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		return (dir != null && dir.isDirectory()) ? dir : null;
	}

	/**
	 * Folder of the temporary images (share copies, resized uploads) in the app's cache.
	 */
	public static File getTempFolder(Context ctx) {
		// getExternalCacheDir is null when external storage is unavailable, and the internal cache
		// is used then.
		File base = ctx.getExternalCacheDir();
		File dir = new File(base != null ? base : ctx.getCacheDir(), "temp");
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static void clearFileInTemp(Context ctx) {
		// listFiles gives null when the folder cannot be read.
		File[] files = getTempFolder(ctx).listFiles();
		if (files != null) {
			for (File f : files) {
				// Only plain files are removed, and subfolders are left in place.
				if (f.isFile())
					f.delete();
			}
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100; a failed write is logged only.
	 */
	public static void saveBitmapToDesFile(Bitmap bitmap, File desFile) {
		try {
			// A compress failure is reported only by its return value, which is not checked here.
			FileOutputStream out = new FileOutputStream(desFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			if (_AbstractResourceTaker.ISDEBUG) Log.d(ImageUtils.class.getName(), "fail to save " + desFile, e);
		}
	}

	/**
	 * The bitmap centred on a white square as wide as its longer side, so nothing is cut off.
	 */
	public static Bitmap createSquareBitmapFromSource(Bitmap source) {
		// A 400x300 source gives a 400 px square with the source drawn 50 px down.
		int size = Math.max(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(square);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, null);
		return square;
	}

	/**
	 * The view drawn at its current size, with the watermark (if not null) over its bottom edge.
	 */
	public static Bitmap createBitmapFromView(View v, Bitmap waterMark) {
		// The view must already be laid out, because it is drawn at its current width and height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		v.draw(canvas);
		// A 1000 px tall view with a 120 px watermark puts the watermark's top at y 880, flush
		// with the bottom edge.
		if (waterMark != null)
			canvas.drawBitmap(waterMark, 0, b.getHeight() - waterMark.getHeight(), null);
		return b;
	}

	/**
	 * The watermark drawable scaled to targetWidth, keeping its aspect ratio.
	 */
	public static Bitmap resizedWatermark(Context ctx, int targetWidth, int drawableRes) {
		Bitmap wm = BitmapFactory.decodeResource(ctx.getResources(), drawableRes);
		// A failed decode or a non-positive width gives back the unscaled result, which may be
		// null.
		if (wm == null || targetWidth <= 0)
			return wm;
		// A 400x100 watermark scaled to width 1080 gets height 270, with a floor of 1 px.
		int targetHeight = Math.max(1, Math.round(wm.getHeight() * (float) targetWidth / wm.getWidth()));
		return Bitmap.createScaledBitmap(wm, targetWidth, targetHeight, true);
	}

	/**
	 * The limit is strictly over 1 MB (1024*1024 bytes). 1,572,864 bytes is 1.5 MB and returns
	 * true, while exactly 1,048,576 returns false. A missing file returns false.
	 */
	public static boolean isFileSizeTooLarge(File file) {
		if (file.exists()) {
			double bytes = file.length();
			if (_AbstractResourceTaker.ISDEBUG) Log.d(ImageUtils.class.getName(), "Image File size: " + bytes + " bytes");
			double megabytes = (bytes/1024)/1024;
			if (_AbstractResourceTaker.ISDEBUG) Log.d(ImageUtils.class.getName(), "Image File size: " + megabytes + " MB");
			if (megabytes > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Decodes in two passes so a large file is never fully decoded. The first pass reads only the
	 * bounds. The second subsamples with inSampleSize = max(w/700, h/700), using integer division.
	 * For 3000x2000 that is max(4, 2) = 4, which gives roughly 750x500. Any side under 700 gives 0
	 * or 1, which means full size. The whole decoded bitmap is then fitted into 700x700 and rotated.
	 */
	public static Bitmap getResizedBitmap(File pathOfInputImage, int rotate) {
		Bitmap resizeBmp;
		try{
			InputStream in1 = new FileInputStream(pathOfInputImage);

			//decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, this pass fills only outWidth and outHeight and returns
			// no bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in1, null, options);
			in1.close();

			final int REQUIRED_SIZE = 700;
			if (_AbstractResourceTaker.ISDEBUG) Log.d(ImageUtils.class.getName(),"getBitmap: inWidth: " + options.outWidth);

			//decode with inSampleSize
			InputStream in2 = new FileInputStream(pathOfInputImage);
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = Math.max(options.outWidth/REQUIRED_SIZE, options.outHeight/REQUIRED_SIZE);
			Bitmap roughBitmap = BitmapFactory.decodeStream(in2, null, options2);
			in2.close();
			// A file that cannot be decoded gives null.
			if (roughBitmap == null)
				return null;

			// Do the bitmap rotation
			Matrix m = new android.graphics.Matrix();
			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
			RectF outRect = new RectF(0, 0, REQUIRED_SIZE, REQUIRED_SIZE);
			// CENTER scaling fits 750x500 into 700x700 at a factor of about 0.933, giving about
			// 700x467.
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			// The rotation is about the origin. createBitmap takes the bounds of the transformed
			// rectangle, so a 90-degree turn gives about 467x700 with no offset.
			m.postRotate(rotate);
			float[] values = new float[9];
			m.getValues(values);
			if (_AbstractResourceTaker.ISDEBUG) Log.d(ImageUtils.class.getName(),"getBitmap: values[0] : " + values[0]);

			// The filter flag smooths the scaling.
			resizeBmp = Bitmap.createBitmap(roughBitmap, 0, 0,
				roughBitmap.getWidth(), roughBitmap.getHeight(), m, true);
		}catch(IOException e){
			if (_AbstractResourceTaker.ISDEBUG) Log.e("Image", e.getMessage(), e);
			return null;
		}

		return resizeBmp;
	}

	/**
	 * Writes to des a copy of src scaled down to fit maxWidth x maxHeight (never up), with the
	 * watermark drawable across its bottom unless watermarkRes is -1. Runs on a worker thread and
	 * reports there: true when written, onFail on a missing source or a failed write. A ".png"
	 * des is written as PNG, any other as JPEG.
	 */
	public static void saveImage(final Activity act, final File src, final File des, final int watermarkRes, final int maxWidth, final int maxHeight, final BasicCallBack<Boolean> cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap source = CommonUtil.decodeSampledBitmapFromResource(src, maxWidth, maxHeight);
					// A null decode becomes an IOException so it reaches onFail like every other
					// failure.
					if (source == null)
						throw new IOException("cannot decode " + src);
					// A 2000x1500 source into 1080x1080 gets min(0.54, 0.72) = 0.54, giving
					// 1080x810. An 800x600 source keeps scale 1.
					float scale = Math.min(1f, Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight()));
					// The floor of 1 px stops a very thin image from rounding to a zero side,
					// which createBitmap does not accept.
					int w = Math.max(1, Math.round(source.getWidth() * scale));
					int h = Math.max(1, Math.round(source.getHeight() * scale));
					Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(out);
					canvas.drawBitmap(Bitmap.createScaledBitmap(source, w, h, true), 0, 0, null);
					if (watermarkRes != -1) {
						// The watermark is scaled to the output width, so it spans the bottom of
						// the image exactly.
						Bitmap wm = resizedWatermark(act, w, watermarkRes);
						if (wm != null)
							canvas.drawBitmap(wm, 0, h - wm.getHeight(), null);
					}
					FileOutputStream fos = new FileOutputStream(des);
					// The format is chosen from the destination name's extension, ignoring case.
					if (des.getName().toLowerCase().endsWith(".png"))
						out.compress(Bitmap.CompressFormat.PNG, 100, fos);
					else
						out.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					// Runs on the worker thread, so the callback must switch threads itself before
					// touching views.
					cb.recivedData(true);
				} catch (Exception e) {
					cb.onFail(e);
				}
			}
		}).start();
	}

	/**
	 * As saveImage; unused is passed as null by every caller.
	 */
	public static void saveImage(Activity act, File src, File des, int watermarkRes, String unused, int maxWidth, int maxHeight, BasicCallBack<Boolean> cb) {
		saveImage(act, src, des, watermarkRes, maxWidth, maxHeight, cb);
	}

	/**
	 * As saveImage, then asks the media scanner to add des to the gallery.
	 */
	public static void saveImageToGallery(final Activity act, File src, final File des, int watermarkRes, int maxWidth, int maxHeight, final BasicCallBack<Boolean> cb) {
		saveImage(act, src, des, watermarkRes, maxWidth, maxHeight, new BasicCallBack<Boolean>() {
			@Override
			public void recivedData(Boolean result) {
				// The scan is requested only after the file has been written.
				act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(des)));
				cb.recivedData(result);
			}

			@Override
			public void onFail(Exception ex) {
				cb.onFail(ex);
			}
		});
	}
}
