package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * Distance of a training in metres. Defaults to null.
 */
@Serializable
data class Distance(
    val meters: Long? = null
)
