/*
 * Turns a JSON object into the Directory subclass named by its "type" field, passing the object to
 * MyGson along with the chosen class.
 */
package com.garnedex.whatscap2.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DirectoryDeserializer : JsonDeserializer<Directory> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Directory? {
        val jsonObject = json?.asJsonObject
        // A null element, a missing type or any other value, such as "unknown", goes to the else
        // branch and yields null.
        return when (jsonObject?.get("type")?.asString) {
            "directory" -> MyGson.fromJson(jsonObject, SubDirectory::class.java)
            "tag" -> MyGson.fromJson(jsonObject, DirectoryTag::class.java)
            else -> {
                null
            }
        }
    }
}
