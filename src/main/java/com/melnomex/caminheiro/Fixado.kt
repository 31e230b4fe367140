/*
 * Immutable record with an id, name, type, province and nullable coordinates.
 */
package com.melnomex.caminheiro

data class Fixado(
    val id: String,
    val nome: String,
    val tipo: String,
    val provincia: String,
    val lat: Double?,
    val lng: Double?
)
