package com.vpadn.ads;

/** Stand-in for the Vpon SDK's VpadnAd (see VpadnBanner). */
public interface VpadnAd {
}
