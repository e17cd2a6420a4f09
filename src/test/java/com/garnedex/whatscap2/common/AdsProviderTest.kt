/*
 * Checks AdsProvider's weighted pick and its failover walk. With weights 3 and 1, the seeded
 * Random should pick PixelAd about three times in four, so 4000 draws land near 3000. Failover
 * reads the list kept under the origin network. An ad returned by failover carries that origin in
 * originAd.
 */
package com.garnedex.whatscap2.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class AdsProviderTest {
    @Test
    fun picksBySharesOfTheWeights() {
        val provider = AdsProvider(Random(7))
        provider.adProviderList = arrayListOf<Any>(AdsProvider.PixelAd(3.0), AdsProvider.GoogleAdMob(1.0))
        val pixel = (1..4000).count { provider.requestAdByWeight() is AdsProvider.PixelAd }
        // 2800..3200 allows 200 either side of the expected 3000.
        assertTrue("$pixel of 4000", pixel in 2800..3200)

        provider.adProviderList = arrayListOf()
        assertNull(provider.requestAdByWeight())
    }

    @Test
    fun failoverWalksTheOriginsBackfillOnce() {
        val provider = AdsProvider()
        provider.adFailoverList = hashMapOf("admob" to arrayListOf("pixel", "admob", "vpon"), "pixel" to arrayListOf("admob"))

        // A first failure with origin admob gives the first entry of admob's list, pixel.
        val first = provider.requestAdsFailover("admob", "admob")!!
        assertTrue(first is AdsProvider.PixelAd)
        assertEquals("admob", first.originAd)
        // When that backfill fails too, still with origin admob, the result is null instead of the
        // list's next entry.
        assertNull(provider.requestAdsFailover("pixel", first.originAd))
        assertTrue(provider.requestAdsFailover("pixel", "pixel") is AdsProvider.GoogleAdMob)
        // An origin with no list of its own gives null.
        assertNull(provider.requestAdsFailover("vpon", "vpon"))
    }
}
