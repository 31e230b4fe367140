/*
 * Cidades: a lista das cidades do país com contagens, emergência, moeda e dicas; abrir uma cidade
 * (baixa o seu pacote e carrega-o) mostra as seções com ícones e contagens, e cada seção lista os
 * seus lugares com procura, os mais perto primeiro.
 */
package com.melnomex.caminheiro

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

fun MainActivity.telaCidades() {
    val col = tela("Cidades")
    val msg = col.texto("")
    for (c in Cidades.getCidades()) {
        c.foto?.let { foto(col, Foto(it, null, null, null)) }
        val prov = c.provincia?.let { " · ${Provincias.porId(it).nome}" }.orEmpty()
        col.linha("${c.nome}$prov\n${c.total} lugares · ${c.wifi} com Wi-Fi") { abrirCidade(c, msg) }
    }
    col.texto("Emergência", 18f)
    for (e in Cidades.getEmergencia())
        col.linha("${e.nome}: ${e.numero}") { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${e.numero}"))) }
    Cidades.getAvisoEmergencia()?.let { col.texto(it) }
    Cidades.getMoeda()?.let { col.texto("Moeda", 18f); col.texto(it) }
    if (Cidades.getDicas().isNotEmpty()) col.texto("Dicas", 18f)
    for (d in Cidades.getDicas()) col.texto("• $d")
}

/** Refresca o pacote da cidade em fundo e abre-a; sem pacote nenhum fica na lista. */
private fun MainActivity.abrirCidade(c: CidadeResumo, msg: TextView) {
    msg.text = "A baixar ${c.nome}…"
    emFundo({
        Pacote.atualizarCidade(this, base, c.id) { pct -> runOnUiThread { msg.text = "A baixar ${c.nome}… $pct%" } }
        Cidades.carregarCidade(this, c.id)
    }) { ok ->
        if (!ok) msg.text = "Não foi possível abrir ${c.nome}: sem ligação e sem cópia."
        else {
            // A página do Livro lê a cidade aberta daqui.
            banco.setConfig("cidade", c.id); banco.setConfig("cidade_nome", c.nome)
            telaCidade()
        }
    }
}

/** A cidade aberta: foto com crédito, resumo e as seções com contagens. */
private fun MainActivity.telaCidade() {
    val c = Cidades.getAtual() ?: return
    val col = tela(c.nome) { telaCidades() }
    c.foto?.let { foto(col, it) }
    c.resumo?.let { col.texto(it) }
    for ((tipo, nome) in Cidades.SECOES)
        col.linha("${Cidades.ICONES[tipo]} $nome (${Cidades.daSecao(tipo).size})") { telaSecao(tipo) }
}

/** Lugares de uma seção, com os negócios da província do mesmo tipo, e a procura. */
private fun MainActivity.telaSecao(tipo: String) {
    val c = Cidades.getAtual() ?: return
    val col = tela("${Cidades.ICONES[tipo]} ${Cidades.SECOES[tipo]}") { telaCidade() }
    emFundo({ c.provincia?.let { sync.comercios(it) } }) { arr ->
        // daSecao escolhe, dos negócios, os do tipo da seção.
        val extras = arr?.let { a -> (0 until a.length()).map { Provincias.lugarDe(a.getJSONObject(it), true, base) } }
        val todos = Cidades.daSecao(tipo, extras.orEmpty())
        val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val distancia = FloatArray(1)
        col.campo("Procurar").addTextChangedListener(TelaSecaoTextWatcher(lista, todos, this, distancia))
        col.addView(lista)
        mostrarSecao(lista, todos, distancia, "")
    }
}

/** Mostra os lugares que contêm [filtro]; com posição, os mais perto primeiro e a distância. */
fun MainActivity.mostrarSecao(lista: LinearLayout, todos: List<Lugar>, distancia: FloatArray, filtro: String) {
    lista.removeAllViews()
    val pos = posicao()
    val achados = todos.filter { it.contem(filtro) }
    val comDist = achados.map { l ->
        l to if (pos != null && l.lat != null && l.lng != null) {
            Location.distanceBetween(pos.first, pos.second, l.lat, l.lng, distancia); distancia[0]
        } else null
    }
    // Sem coordenadas vão para o fim.
    for ((l, d) in comDist.sortedBy { it.second ?: Float.MAX_VALUE })
        lista.linha("${l.nome} · ${l.categoria}" + (d?.let { " · ${distanciaTexto(it)}" } ?: "")) { telaLugar(l) }
}

/** "350 m" ou "1,2 km". */
fun distanciaTexto(m: Float): String =
    if (m < 1000) "${m.roundToInt()} m" else "${um(m / 1000.0)} km"
