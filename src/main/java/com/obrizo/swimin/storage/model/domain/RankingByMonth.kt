package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * A coach's ranking in one month. Every field defaults to null.
 */
@Serializable
data class RankingByMonth(
    val month: String? = null,
    val ranking: Long? = null
)
