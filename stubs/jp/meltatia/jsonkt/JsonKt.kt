// Stand-in for the jsonkt library, which no registry serves: only what Ktor.kt calls, parsed by Gson.
package jp.meltatia.jsonkt

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

interface JsonModel

object JsonKt {
    fun toJsonObject(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    fun toJsonArray(text: String): JsonArray = JsonParser.parseString(text).asJsonArray
}
