/*
 * Keeps country data from pais.json and the currently opened city from its own JSON file in one
 * process-wide object, exposed through getters. carregarPais fills the city summaries, emergency
 * numbers, warning, currency and tips. carregarCidade replaces the current city, and daSecao
 * filters that city's places by section key. Until a city has loaded, daSecao sees only the extras
 * passed in. SECOES and ICONES use the same keys that Lugar.tipo is compared against.
 */
package com.melnomex.caminheiro

import android.content.Context
import org.json.JSONObject

// Os dados saem do pacote: pais.json e um cidade-<id>.json por cidade.
object Cidades {

    private var cidades: List<CidadeResumo> = emptyList()
    private var emergencia: List<Emergencia> = emptyList()
    private var avisoEmergencia: String? = null
    private var dicas: List<String> = emptyList()
    private var moeda: String? = null
    private var atual: Cidade? = null

    fun getCidades() = cidades
    fun getEmergencia() = emergencia
    fun getAvisoEmergencia() = avisoEmergencia
    fun getDicas() = dicas
    fun getMoeda() = moeda
    fun getAtual() = atual

    // JSON null, campo ausente ou texto em branco viram null
    private fun txt(o: JSONObject, k: String): String? =
        if (o.isNull(k) || !o.has(k)) null
        else o.optString(k).takeIf { it.isNotBlank() }

    // Carrega pais.json: lista de cidades, emergência, avisos e dicas.
    fun carregarPais(ctx: Context) {
        // Only the read and the top-level parse are caught, and either failure keeps every
        // previous field. A required key missing further down throws to the caller, and fields
        // assigned before it have already been replaced.
        val j = runCatching { JSONObject(Pacote.ler(ctx, "pais.json")) }.getOrNull() ?: return

        val ca = j.getJSONArray("cidades")
        cidades = (0 until ca.length()).map { i ->
            val o = ca.getJSONObject(i)
            val cont = o.getJSONObject("contagem")
            CidadeResumo(
                id = o.getString("id"),
                nome = o.getString("nome"),
                provincia = txt(o, "provincia"),
                foto = txt(o, "foto"),
                total = o.getInt("total"),
                wifi = o.optInt("wifi"),
                contagem = buildMap {
                    // Every key in "contagem" becomes an entry, and a value that is not an integer
                    // throws.
                    cont.keys().forEach { k -> put(k, cont.getInt(k)) }
                },
            )
        }

        val ea = j.getJSONArray("emergencia")
        emergencia = (0 until ea.length()).map {
            val o = ea.getJSONObject(it)
            Emergencia(o.getString("nome"), o.getString("numero"))
        }

        avisoEmergencia = txt(j, "avisoEmergencia")
        moeda = txt(j, "moeda")

        val da = j.getJSONArray("dicas")
        dicas = (0 until da.length()).map { da.getString(it) }
    }

    // Carrega uma cidade do arquivo cidade-<id>.json. true = conseguiu carregar;
    // qualquer falha de leitura ou de JSON dá false.
    fun carregarCidade(ctx: Context, id: String): Boolean {
        return runCatching {
            // runCatching is inline, so this return leaves carregarCidade with false directly when
            // the file cannot be read.
            val json = Pacote.lerArquivo(ctx, "cidade-$id.json") ?: return false
            val c = JSONObject(json)
            val centro = c.getJSONArray("centro")
            val arr = c.getJSONArray("lugares")
            // atual is assigned only after every field parsed, so a failed load leaves the
            // previous city in place.
            atual = Cidade(
                id = c.getString("id"),
                nome = c.getString("nome"),
                lat = centro.getDouble(1),
                lng = centro.getDouble(0),
                raioKm = c.getInt("raioKm"),
                provincia = txt(c, "provincia"),
                resumo = txt(c, "resumo"),
                foto = c.optJSONObject("foto")?.let {
                    Foto(it.getString("url"), txt(it, "autor"),
                        txt(it, "licenca"), txt(it, "pagina"))
                },
                lugares = (0 until arr.length()).map { i -> Provincias.lugarDe(arr.getJSONObject(i), false) },
            )
            true
        }.getOrDefault(false)
    }

    // Lugares de uma seção, com os extras na frente.
    // Em "internet" entram também lugares com Wi-Fi ou com senha de Wi-Fi.
    fun daSecao(tipo: String, extras: List<Lugar> = emptyList()): List<Lugar> {
        // Extras come before the city's own places. For example, tipo "internet" also keeps a
        // "comer" place whose wifi is true.
        val todos = extras + (atual?.lugares ?: emptyList())
        return if (tipo == "internet") {
            todos.filter { it.tipo == "internet" || it.wifi || it.wifiSenha != null }
        } else {
            todos.filter { it.tipo == tipo }
        }
    }

    // Ordem e emoji das seções.
    val SECOES: LinkedHashMap<String, String> = linkedMapOf(
        "fazer" to "O que fazer",
        "comer" to "Onde comer",
        "ficar" to "Onde dormir",
        "mercado" to "Mercados e compras",
        "transporte" to "Transporte",
        "internet" to "Wi-Fi e internet",
        "dinheiro" to "Dinheiro e câmbio",
        "saude" to "Saúde e farmácias",
        "seguranca" to "Polícia e embaixadas",
        "loja" to "Lembranças e artesanato",
    )

    /**
     * This map uses the same keys as SECOES, and any other key looks up to null.
     */
    val ICONES = mapOf(
        "fazer" to "✦", "comer" to "🍽", "ficar" to "🛏", "mercado" to "🛒",
        "transporte" to "🚌", "internet" to "📶", "dinheiro" to "💱",
        "saude" to "✚", "seguranca" to "🛡", "loja" to "🛍",
    )
}
