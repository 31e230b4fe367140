/*
 * Immutable record of a named stretch between de and para, with km and intermediarias.
 */
package com.melnomex.caminheiro

data class Trecho(val nome: String, val de: String, val para: String,
                  val km: Int, val intermediarias: List<String>)
