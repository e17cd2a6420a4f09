/*
 * An image list adapter implements these four builders, one per row kind; each follows
 * Adapter.getView's convertView recycling, and the ad ones also take an adRealPosition.
 */
package com.garnedex.whatscap2;

import android.view.View;
import android.view.ViewGroup;

/**
 * The row builders of an image list adapter; getView picks one by row kind.
 */
public interface _InterfaceImageListAdaptor {

	public View getImagePhotoLayout(View convertView, ViewGroup parent, int position);

	public View getADLayout(View convertView, ViewGroup parent, int position);

	public View getADPhotoLayout(View convertView, ViewGroup parent, int position, int adRealPosition);

	public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition);
}
