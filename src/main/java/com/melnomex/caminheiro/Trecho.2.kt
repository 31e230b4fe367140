/*
 * One route step: its name, summed metres and seconds, and its edge index range.
 */
package com.melnomex.caminheiro

data class Trecho(val nome: String, var metros: Double, var seg: Double, val ini: Int, var fim: Int)
