/*
 * Holds one training record for kotlinx.serialization, nesting its coach, target, level, time,
 * distance, tools and sets; every property is nullable and defaults to null, so any missing key
 * decodes to null.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property uses its own name as its key, except printURL, which reads and writes the key
 * printUrl.
 */
@Serializable
data class Training (
    val ref: Long? = null,
    val language: Long? = null,
    val coach: Coach? = null,
    val target: Target? = null,
    val level: Level? = null,
    val time: Time? = null,
    val distance: Distance? = null,
    val tools: List<Tool>? = null,
    val sets: List<Set>? = null,
    val frequency: String? = null,
    val period: String? = null,
    val rating: Long? = null,
    val comments: Long? = null,
    val createdDate: String? = null,
    val url: String? = null,
    @SerialName("printUrl") val printURL: String? = null,
    val status: Long? = null,
    val name: String? = null,
    val names: List<Name>? = null,
    val abstract: String? = null,
    val icon: String? = null,
    val id: Long? = null,
    val active: Boolean? = null
)
