/*
 * Converts a string map to and from JSON object text; for example, mapOf("k" to "v") becomes
 * {"k":"v"}.
 */
package com.okta.authfoundation.credential.kmp.storage.typeconverters

import androidx.room.TypeConverter
import kotlinx.serialization.json.Json

/** Stores a string map as JSON text. */
public class StringStringMapTypeConverter {
    @TypeConverter
    public fun convertToJsonString(map: Map<String, String>): String? = Json.encodeToString(map)

    /**
     * Null text reads as a null map, and text that is not valid JSON throws from decodeFromString.
     */
    @TypeConverter
    public fun convertToObject(text: String?): Map<String, String>? =
        text?.let { Json.decodeFromString<Map<String, String>>(it) }
}
