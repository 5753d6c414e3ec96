/*
 * Decodes JSON text into Coach objects, either a whole JSON array or one object, with a fresh
 * strict Json instance per call; malformed input throws instead of returning null.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Coach
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class CoachParser {
    /**
     * Copies the decoded list into an ArrayList so callers get a mutable list; "[]" yields an
     * empty one.
     */
    fun getCoachListFromJson(jsonStr: String) : ArrayList<Coach>{
        val coachList = Json(JsonConfiguration.Stable).parse(Coach.serializer().list, jsonStr)
        return ArrayList(coachList)
    }

    fun getCoachDetailFromJson(jsonStr: String) : Coach {
        return Json(JsonConfiguration.Stable).parse(Coach.serializer(), jsonStr)
    }
}
