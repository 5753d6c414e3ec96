/*
 * Carries every profile field as a nullable value and turns the whole profile into one org.json
 * object for sending.
 */
package com.obrizo.swimin.storage.model.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in user as PreferenceHelper stores it; convertToJson gives the body of the portal's
 * EditAPI, under the same keys that PreferenceHelper.putAll reads back from the server's answer.
 */
data class User(
    val id: Long? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val password: String? = null,
    val country: String? = null,
    val birthDate: String? = null,
    val address: String? = null,
    val city: String? = null,
    val telephone: String? = null,
    val targets: List<Long>? = null,
    val bio: String? = null,
    val level: Long? = null,
    val avatarBase64: String? = null,
    val isCoach: Boolean? = null,
    val privacy: Boolean? = null,
    val advertising: Boolean? = null
) {
    /**
     * org.json's put removes a key whose value is null, so each unset field is left out of the
     * JSON rather than sent as null. targets is the exception: null becomes an empty array. For
     * example, targets [2, 5] is sent as "targets":[2,5], and null is sent as "targets":[].
     */
    fun convertToJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("firstName", firstName)
            .put("lastName", lastName)
            .put("email", email)
            .put("password", password)
            .put("country", country)
            .put("birthDate", birthDate)
            .put("address", address)
            .put("city", city)
            .put("telephone", telephone)
            .put("targets", JSONArray(targets ?: emptyList<Long>()))
            .put("bio", bio)
            .put("level", level)
            .put("avatarBase64", avatarBase64)
            .put("isCoach", isCoach)
            .put("privacy", privacy)
            .put("advertising", advertising)
    }
}
