package com.melnomex.caminheiro

data class Sentido(val origem: String, val trechos: List<Trecho>)
