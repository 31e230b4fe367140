package com.melnomex.caminheiro

// Check-in feito num alvo, com posição opcional e estado de sincronização.
data class Checkin(
    val uuid: String,
    val tipo: String,
    val alvo: String,
    val lat: Double?,
    val lng: Double?,
    val feitoEm: String,
    val sincronizado: Boolean,
    val teste: Boolean,
)
