/*
 * Immutable station record; entre holds the two names from the data.
 */
package com.melnomex.caminheiro

data class Estacao(val id: String, val nome: String, val km: Double, val lat: Double, val lng: Double, val entre: Pair<String, String>, val principal: Boolean)
