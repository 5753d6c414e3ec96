package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * One set of a training; its drills are shown under it. Every field defaults to null.
 */
@Serializable
data class Set(
    val id: Long? = null,
    val name: String? = null,
    val type: Long? = null,
    val order: Long? = null,
    val drills: List<Drill>? = null
)
