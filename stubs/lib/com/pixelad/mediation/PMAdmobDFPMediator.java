// Stand-in for the PixelAd SDK's AdMob/DFP mediation adapter, named only in ad requests.
package com.pixelad.mediation;

public class PMAdmobDFPMediator {
}
