package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * A coach's biography. Every field defaults to null.
 */
@Serializable
data class Bio(
    val text: String? = null
)
