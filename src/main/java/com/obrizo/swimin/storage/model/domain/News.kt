/*
 * Holds one kotlinx.serialization record of thirteen nullable string fields, with dates and the
 * attivo flag kept as raw text.
 */
package com.obrizo.swimin.storage.model.domain

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding accepts input with any key missing.
 */
@Serializable
data class News (
    val id: String? = null,
    val codice: String? = null,
    val lingua: String? = null,
    val data: String? = null,
    val titolo: String? = null,
    val testo: String? = null,
    val immagine: String? =null,
    val nome_categoria: String? = null,
    val link: String? = null,
    val attivo: String? = null,
    val data_inserimento: String? = null,
    val data_modifica: String? = null,
    val data_rimozione: String? = null
)
