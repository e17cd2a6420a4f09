/*
 * A new ad row gets its network from requestAdByWeight. Each time that row fails,
 * requestAdsFailover gets the failed and the first network and returns the next one to try. The
 * Random is a constructor parameter, so a seeded one makes the picks repeatable.
 */
package com.garnedex.whatscap2.common

import java.util.Random

/**
 * Chooses the ad network of each ad row in the feed. SystemApi fills it from the server's
 * share_cell_ads config: ADS_DRAW_RATE (an ad after every n-th share), adProviderList (the
 * AdSources with their rate) and adFailoverList (for each network, the networks to try in turn
 * when one of its ad rows fails to load).
 */
class AdsProvider(private val random: Random = Random()) {
    var ADS_DRAW_RATE = 0
    var adProviderList: List<Any> = ArrayList()
    var adFailoverList = HashMap<String, ArrayList<String>>()

    /**
     * Picks one source at random, each as likely as its weight; null when none has a weight.
     */
    fun requestAdByWeight(): AdSource? {
        // Anything in adProviderList that is not an AdSource, or has no positive weight, is never
        // picked.
        val sources = adProviderList.filterIsInstance<AdSource>().filter { it.weight > 0 }
        var pick = random.nextDouble() * sources.sumOf { it.weight }
        for (source in sources) {
            pick -= source.weight
            // e.g. pixel 1 and admob 3: the sum is 4, and nextDouble 0.3 gives pick 1.2. Minus 1
            // leaves 0.2 and minus 3 goes below zero, so admob is picked; pixel wins only for pick
            // under 1, a quarter of the time.
            if (pick < 0) return source
        }
        // Null for an empty list; otherwise reached only if rounding keeps pick at or above zero.
        return sources.lastOrNull()
    }

    /**
     * The next network of the origin network's backfill list after the one that failed (from the
     * start when the origin itself failed), keeping the origin, so that a chain of failures walks
     * the list once; null at its end.
     */
    fun requestAdsFailover(failureAdType: String, originAdType: String): AdSource? {
        val backfill = adFailoverList[originAdType] ?: return null
        // A failed network not in the list gives indexOf -1, so the walk starts from the
        // beginning.
        val start = if (failureAdType == originAdType) 0 else backfill.indexOf(failureAdType) + 1
        // Names that AdSource.of does not know are skipped rather than ending the chain.
        return backfill.drop(start)
            .filter { it != failureAdType && it != originAdType }
            .mapNotNull { AdSource.of(it, originAdType) }
            .firstOrNull()
    }

    /**
     * An ad network ("pixel" or "admob") and its weight; originAd is the network the row was
     * first given.
     */
    abstract class AdSource(val weight: Double, type: String, originAd: String?) {
        val originAd: String = originAd ?: type

        companion object {
            fun of(type: String, originAd: String): AdSource? = when (type) {
                "pixel" -> PixelAd(0.0, originAd)
                "admob" -> GoogleAdMob(0.0, originAd)
                else -> null
            }
        }
    }

    class PixelAd(weight: Double, originAd: String? = null) : AdSource(weight, "pixel", originAd)

    class GoogleAdMob(weight: Double, originAd: String? = null) : AdSource(weight, "admob", originAd)
}
