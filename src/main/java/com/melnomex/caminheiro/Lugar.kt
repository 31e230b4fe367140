/*
 * Immutable place record; as a data class it gets value equality, copy and destructuring from its
 * constructor properties.
 */
package com.melnomex.caminheiro

/**
 * Coordinates may be null, and destaque, wifi and wifiSenha have defaults, so callers may leave
 * them out.
 */
data class Lugar(
    val id: String,
    val tipo: String,
    val nome: String,
    val lat: Double?,
    val lng: Double?,
    val provincia: String,
    val categoria: String,
    val descricao: String?,
    val localidade: String?,
    val telefone: String?,
    val site: String?,
    val horario: String?,
    val cozinha: String?,
    val precos: String?,
    val foto: Foto?,
    val fotosExtras: List<String>,
    val fonte: String,
    val fonteUrl: String?,
    val doComerciante: Boolean,
    val destaque: Boolean = false,
    val wifi: Boolean = false,
    val wifiSenha: String? = null
)
