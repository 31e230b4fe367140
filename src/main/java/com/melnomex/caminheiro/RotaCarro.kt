/*
 * Result of Rota.carro: metres, seconds and (lat, lng) route points.
 */
package com.melnomex.caminheiro

data class RotaCarro(val metros: Double, val segundos: Double,
                     val pontos: List<Pair<Double, Double>>)   // (lat, lng)
