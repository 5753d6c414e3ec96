package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * One post of the social wall. Every field is nullable with a null default, so decoding accepts JSON that omits any key.
 */
@Serializable
data class Social(
    val image: String? = null,
    val title: String? = null,
    val author: String? = null,
    val date: String? = null,
    val link: String? = null
)
