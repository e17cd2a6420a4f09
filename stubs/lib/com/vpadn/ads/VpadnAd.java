// Stand-in for the Vpon SDK's VpadnAd (see VpadnBanner).
package com.vpadn.ads;

public interface VpadnAd {
}
