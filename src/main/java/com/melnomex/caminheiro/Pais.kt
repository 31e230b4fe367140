package com.melnomex.caminheiro

/** Um país do catálogo, com o nome em vários idiomas. */
data class Pais(
    val codigo: String,
    val nomes: Map<String, String>,  // chave: idioma
    val bandeira: String,
    val disponivel: Boolean,
) {
    /** Nome no idioma pedido; senão em "pt"; senão o código. */
    fun nome(idioma: String): String = nomes[idioma] ?: nomes["pt"] ?: codigo
}
