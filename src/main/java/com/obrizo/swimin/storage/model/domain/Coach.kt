/*
 * Models a coach as a serializable record whose fields all default to null, so any of them may be
 * absent.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

@Serializable
data class Coach(
    val id: Long? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val name: String? = null,
    val email: String? = null,
    val ranking: Long? = null,
    val rating: Long? = null,
    val rankingByMonths: List<RankingByMonth>? = null,
    val trainings: Long? = null,
    val icon: String? = null,
    val url: String? = null,
    val bios: Bio? = null,
    val bio: String? = null,
    val type: Long? = null
){
    /**
     * Yields name alone, or an empty string when it is null; firstName and lastName are not
     * combined.
     */
    override fun toString(): String {
        return name ?: ""
    }
}
