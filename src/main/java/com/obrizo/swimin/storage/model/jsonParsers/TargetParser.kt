/*
 * Maps JSON to Target objects, a list from an array or one from a single object, using a new
 * Stable Json each call; malformed input throws.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Target
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class TargetParser {
    /**
     * Returns a mutable ArrayList copy of the decoded list, empty when the input is "[]".
     */
    fun getTargetListFromJson(jsonStr: String) : ArrayList<Target>{
        val targetList = Json(JsonConfiguration.Stable).parse(Target.serializer().list, jsonStr)
        return ArrayList(targetList)
    }

    fun getTargetDetailFromJson(jsonStr: String) : Target {
        return Json(JsonConfiguration.Stable).parse(Target.serializer(), jsonStr)
    }
}
