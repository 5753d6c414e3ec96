package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * One drill of a set. Every field defaults to null.
 */
@Serializable
data class Drill(
    val name: String? = null,
    val distance: Long? = null,
    val repetitions: Long? = null,
    val rest: Long? = null,
    val note: String? = null,
    val exercise: Exercise? = null
)
