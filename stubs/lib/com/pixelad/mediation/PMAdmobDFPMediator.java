package com.pixelad.mediation;

/** Stand-in for the PixelAd SDK's AdMob/DFP mediation adapter, named only in ad requests. */
public class PMAdmobDFPMediator {
}
