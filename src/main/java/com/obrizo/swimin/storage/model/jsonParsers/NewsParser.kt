/*
 * Reads News items from JSON, an array into a list or one object into one item, with a new Stable
 * Json per call; invalid JSON raises an exception.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.News
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class NewsParser {
    /**
     * Decodes a JSON array, then copies the result into a mutable ArrayList; "[]" returns an empty
     * list.
     */
    fun getNewsListFromJson(jsonStr: String) : ArrayList<News>{
        val newsList = Json(JsonConfiguration.Stable).parse(News.serializer().list, jsonStr)
        return ArrayList(newsList)
    }

    fun getNewsDetailFromJson(jsonStr: String) : News {
        return Json(JsonConfiguration.Stable).parse(News.serializer(), jsonStr)
    }
}
