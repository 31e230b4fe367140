/*
 * Immutable record holding an Int codigo, nome, notas and a Long bytes.
 */
package com.melnomex.caminheiro

data class VersaoNova(val codigo: Int, val nome: String, val notas: String, val bytes: Long)
