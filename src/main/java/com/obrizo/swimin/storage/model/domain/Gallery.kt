package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * One image of a gallery. Every field defaults to null.
 */
@Serializable
data class Gallery(
    val url: String? = null,
    val name: String? = null
)
