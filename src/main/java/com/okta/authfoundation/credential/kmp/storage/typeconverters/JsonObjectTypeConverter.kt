package com.okta.authfoundation.credential.kmp.storage.typeconverters

import androidx.room.TypeConverter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Stores a [JsonObject] as JSON text; no text reads as an empty object. */
public class JsonObjectTypeConverter {
    @TypeConverter
    public fun convertToJsonString(jsonObject: JsonObject): String? = jsonObject.toString()

    @TypeConverter
    public fun convertToObject(text: String?): JsonObject =
        text?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
}
