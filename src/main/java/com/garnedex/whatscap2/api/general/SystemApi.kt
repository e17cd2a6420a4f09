/*
 * Asks the server for system properties, keeps the raw reply in preferences, and spreads it over
 * global state. `property` performs the GET. On success it stores the JSON, then `parseProperty`
 * builds the map the caller gets and sets `Config.directoryList`. Then `parseConfig` pushes ad
 * settings into `App.adsProvider` and `Config`, and only after that does the callback run. Errors
 * go straight to the caller, and a null `response` still applies every side effect.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiResponse
import com.garnedex.whatscap2.api.WebClient
import com.garnedex.whatscap2.common.AdsProvider
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Config
import com.garnedex.whatscap2.model.Directory
import com.garnedex.whatscap2.model.DirectoryDeserializer
import com.garnedex.whatscap2.model.Version
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.Call

object SystemApi {

    fun property(response: SystemPropertyResponse?): Call = WebClient.get("/system/property", null, object : ApiResponse {
        override fun onSuccess(resp: JsonObject) {
            // The raw reply is saved before any parsing, so it stays stored even if a parse step
            // below throws.
            App.prefs.setSystem_property(resp.toString())
            val systemProperty = parseProperty(resp)
            parseConfig(resp)
            response?.onSuccess(systemProperty)
        }

        override fun onError(error: ApiError) {
            response?.onError(error)
        }
    })

    /**
     * Holds at most the keys "directory_list" and "version"; a key missing from the reply is just
     * absent, and if neither is present the map is empty.
     */
    fun parseProperty(resp: JsonObject): HashMap<String, Any> {
        val systemProperty = HashMap<String, Any>()

        if (resp.has("directory_list")) {
            val types = object : TypeToken<List<Directory>>() {}.type
            // The custom deserializer is registered so each array element is built by
            // `DirectoryDeserializer` rather than by plain reflection.
            val directoryList = GsonBuilder().registerTypeAdapter(Directory::class.java, DirectoryDeserializer()).create().fromJson<List<Directory>>(resp.getAsJsonArray("directory_list"), types)

            // The same list object goes both into global config and into the returned map.
            Config.directoryList = directoryList
            systemProperty["directory_list"] = directoryList
        }

        if (resp.has("version")) {
            val types = object : TypeToken<Version>() {}.type
            systemProperty["version"] = Gson().fromJson<Version>(resp.getAsJsonObject("version"), types)
        }

        return systemProperty
    }


    /**
     * `providerList` and `failoverList` start empty on each call and replace the stored lists only
     * when their own key ("rate" or "backfill") is present; otherwise the earlier values stay.
     */
    fun parseConfig(resp: JsonObject) {
        val providerList = ArrayList<Any>()
        val failoverList = HashMap<String, ArrayList<String>>()

        if (resp.has("android")) resp.getAsJsonObject("android").getAsJsonObject("config")
                .let { config ->
                    Utils.log(config)

                    if (config.has("share_cell_ads")) config.getAsJsonObject("share_cell_ads").let {
                        // When "share_cell_ads" exists, its "interval" is read with no presence
                        // check.
                        App.adsProvider.ADS_DRAW_RATE = it.get("interval").asInt

                        if (it.has("rate")) {
                            val set = it.getAsJsonObject("rate").entrySet()
                            for ((key, value) in set) {
                                // Only positive rates make a provider, and unknown keys are
                                // dropped. For example, {"pixel":0.7,"admob":0} yields just
                                // PixelAd(0.7).
                                if (value.asDouble > 0) {
                                    when (key) {
                                        "pixel" -> providerList.add(AdsProvider.PixelAd(value.asDouble))
                                        "admob" -> providerList.add(AdsProvider.GoogleAdMob(value.asDouble))
                                    }
                                }
                            }
                            App.adsProvider.adProviderList = providerList
                        }

                        if (it.has("backfill")) {
                            val set = it.getAsJsonObject("backfill").entrySet()
                            for ((key, value) in set) {
                                val backfill = ArrayList<String>()
                                // Array order is kept, so "pixel": ["admob"] becomes
                                // failoverList["pixel"] = ["admob"].
                                value.asJsonArray.forEach{ backfill.add(it.asString) }

                                failoverList[key] = backfill
                            }

                            App.adsProvider.adFailoverList = failoverList
                        }
                    }

                    if (config.has("launch_full_ads")) {
                        val fullAds = config.getAsJsonObject("launch_full_ads")
                        // Any nonzero integer turns the flag on; both "pixel" and "admob" are read
                        // without presence checks.
                        Config.pixelInterstital = fullAds.get("pixel").asInt != 0
                        Config.admobInterstital = fullAds.get("admob").asInt != 0
                    }
                }
    }
}
