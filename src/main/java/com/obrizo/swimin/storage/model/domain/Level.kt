/*
 * Serializable level record; every field is nullable and defaults to null, so a payload carrying
 * any subset of these fields still decodes.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

@Serializable
data class Level(
	val language : Long? = null,
	val url : String? = null,
	val gallery : List<Gallery>? = null,
	val links : List<Link?>? = null,
	val type : Long? = null,
	val name : String? = null,
	val names : List<Name>? = null,
	val `abstract` : String? = null,
	val text : String? = null,
	val icon : String? = null,
	val id : Long? = null,
	val code : String? = null,
	val active : Boolean? = null
) {
	/**
	 * Shows only the name, or an empty string when the name is null.
	 */
	override fun toString(): String {
		return this.name ?: ""
	}
}
