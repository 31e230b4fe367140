package com.melnomex.caminheiro

// ================================ Dados ================================

data class Sentido(val origem: String, val trechos: List<Trecho>)
