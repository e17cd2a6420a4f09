/*
 * Wraps a Context through the wrap factory and passes getExternalCacheDir straight through to it,
 * so callers get the platform's result unchanged.
 */
package com.evnevo.AndroidApp.Cache;

import android.content.Context;

import java.io.File;

/**
 * The app's external cache folder (API level 8 and later); null when there is no external storage.
 */
public class GetCacheDir {

	protected Context ctx;

	protected GetCacheDir(Context ctx) {
		this.ctx = ctx;
	}

	public static GetCacheDir wrap(Context ctx) {
		return new GetCacheDir(ctx);
	}

	public File getExternalCacheDir() {
		return ctx.getExternalCacheDir();
	}
}
