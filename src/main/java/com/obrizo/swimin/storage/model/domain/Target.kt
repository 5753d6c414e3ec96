/*
 * Holds one serializable record whose fields are all nullable and default to null, so decoding
 * accepts input missing any field; its text form is only the name.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

@Serializable
data class Target(
    val language: Long? = null,
    val url: String? = null,
    val gallery: List<Gallery>? = null,
    val links: List<Link?>? = null,
    val type: Long? = null,
    val name: String? = null,
    val names: List<Name>? = null,
    val `abstract`: String? = null,
    val text: String? = null,
    val icon: String? = null,
    val id: Long? = null,
    val code: String? = null,
    val active: Boolean? = null
) {
    override fun toString(): String {
        // A null name gives an empty string rather than the text "null".
        return name ?: ""
    }
}
