/*
 * Turns JSON strings into Exercise values, from an array or one object, building a new Json with
 * the Stable configuration on every call, so nothing is shared between calls.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Exercise
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class ExerciseParser {
    /**
     * The library's list is copied into a mutable ArrayList; "[]" gives an empty list, and bad
     * JSON throws.
     */
    fun getExerciseListFromJson(jsonStr: String) : ArrayList<Exercise>{
        val exerciseList = Json(JsonConfiguration.Stable).parse(Exercise.serializer().list, jsonStr)
        return ArrayList(exerciseList)
    }

    fun getExerciseDetailFromJson(jsonStr: String) : Exercise {
        return Json(JsonConfiguration.Stable).parse(Exercise.serializer(), jsonStr)
    }
}
