package com.google.android.gms.ads.doubleclick;

/** Stand-in for Google Mobile Ads' PublisherAdRequest (DFP; see PublisherAdView). */
public final class PublisherAdRequest {
	private PublisherAdRequest() {}

	public static final class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
