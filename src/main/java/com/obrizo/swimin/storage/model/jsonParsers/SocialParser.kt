/*
 * Decodes Social entries from JSON text, the list method expecting a JSON array and the detail
 * method one object; each call builds its own Stable Json parser.
 */
package com.obrizo.swimin.storage.model.jsonParsers

import com.obrizo.swimin.storage.model.domain.Social
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class SocialParser {
    /**
     * The immutable parsed list is copied into an ArrayList; input that is not a JSON array
     * throws.
     */
    fun getSocialListFromJson(jsonStr: String) : ArrayList<Social>{
        val socialList = Json(JsonConfiguration.Stable).parse(Social.serializer().list, jsonStr)
        return ArrayList(socialList)
    }

    fun getSocialDetailFromJson(jsonStr: String) : Social {
        return Json(JsonConfiguration.Stable).parse(Social.serializer(), jsonStr)
    }
}
