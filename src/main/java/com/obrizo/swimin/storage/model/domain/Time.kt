package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * Duration of a training in minutes. Defaults to null.
 */
@Serializable
data class Time(
    val min: Long? = null
)
