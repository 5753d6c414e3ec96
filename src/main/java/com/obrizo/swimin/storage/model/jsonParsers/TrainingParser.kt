/*
 * Converts JSON into Training objects, a JSON array into a list or one object into one Training,
 * with a fresh Stable Json on each call, throwing on malformed text.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Training
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class TrainingParser {
    /**
     * The parsed list is copied into a mutable ArrayList; an empty JSON array yields an empty
     * list.
     */
    fun getTrainingListFromJson(jsonStr: String) : ArrayList<Training>{
        val trainingList = Json(JsonConfiguration.Stable).parse(Training.serializer().list, jsonStr)
        return ArrayList(trainingList)
    }

    fun getTrainingDetailFromJson(jsonStr: String) : Training {
        return Json(JsonConfiguration.Stable).parse(Training.serializer(), jsonStr)
    }
}
