/*
 * Shared Gson that decodes every Directory through DirectoryDeserializer; other types use Gson's
 * defaults.
 */
package com.garnedex.whatscap2.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder

val MyGson: Gson = GsonBuilder().apply {
    registerTypeAdapter(Directory::class.java, DirectoryDeserializer())
}.create()
