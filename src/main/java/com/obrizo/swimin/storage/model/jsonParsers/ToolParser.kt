/*
 * Parses Tool data from JSON, a whole array into a list or one object into one Tool, creating a
 * Stable Json per call; bad input throws.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Tool
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class ToolParser {
    /**
     * Copies the decoded list into an ArrayList so callers receive a mutable list; "[]" gives
     * none.
     */
    fun getToolListFromJson(jsonStr: String) : ArrayList<Tool>{
        val toolList = Json(JsonConfiguration.Stable).parse(Tool.serializer().list, jsonStr)
        return ArrayList(toolList)
    }

    fun getToolDetailFromJson(jsonStr: String) : Tool {
        return Json(JsonConfiguration.Stable).parse(Tool.serializer(), jsonStr)
    }
}
