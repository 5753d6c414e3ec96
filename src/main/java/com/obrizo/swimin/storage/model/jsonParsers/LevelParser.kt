/*
 * Parses JSON into Level objects, a list from a JSON array or a single value from one object; each
 * method builds its own Stable Json and throws on malformed text.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Level
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class LevelParser {
    /**
     * Wraps the parsed list in a new ArrayList so callers can modify it; an empty array gives size
     * 0.
     */
    fun getLevelListFromJson(jsonStr: String) : ArrayList<Level> {
        val levelList = Json(JsonConfiguration.Stable).parse(Level.serializer().list, jsonStr)
        return ArrayList(levelList)
    }

    fun getLevelDetailFromJson(jsonStr: String) : Level {
        return Json(JsonConfiguration.Stable).parse(Level.serializer(), jsonStr)
    }
}
