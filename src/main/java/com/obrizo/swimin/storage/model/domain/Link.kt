/*
 * Serializable record of four nullable fields; the null defaults let input omit any of them when
 * decoded.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

@Serializable
data class Link(
    val name:String? = null,
    val text: String? = null,
    val id: Long? = null,
    val active: Boolean? = null
)
