package com.melnomex.caminheiro

/** Um contacto de emergência. */
data class Emergencia(val nome: String, val numero: String)
