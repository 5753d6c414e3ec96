/*
 * Serializable pair of code and text; the null defaults let input omit either field when decoded.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

@Serializable
data class Name(
    val code: String? = null,
    val text: String? = null
)
