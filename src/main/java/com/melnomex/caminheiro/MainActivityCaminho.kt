/*
 * The route tab (line drawing, provinces, directions with legs, saved routes, stops, stations and
 * tourist points, each stamped only within its radius) and the passport with its pages of stamps.
 */
package com.melnomex.caminheiro

import android.location.Location
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView

fun MainActivity.abaCaminhos(): Unit = caminhos("")

/** A aba do caminho, com [aviso] no topo (o resultado do último carimbo ou rota guardada). */
private fun MainActivity.caminhos(aviso: String) {
    val col = tela(Dados.nomeRota)
    val msg = col.texto(aviso)
    col.texto(Dados.subtitulo)
    col.texto("${Dados.distanciaKm} km")
    col.addView(LinhaView(this, banco.carimbos("parada").keys), LinearLayout.LayoutParams(MATCH_PARENT, 500))

    col.texto("Províncias", 18f)
    for (p in (Dados.paradas + Dados.ramais).map { it.provincia }.distinct().map { Provincias.porId(it) }
        .sortedWith(AbaCaminhosSortedBy())) col.linha(p.nome) { telaProvincia(p.id) }

    for (s in Dados.sentidos) {
        col.texto("Sentido ${s.origem}", 18f)
        for (t in s.trechos) col.texto("${t.nome}: ${t.de} → ${t.para} · ${t.km} km" +
            (if (t.intermediarias.isEmpty()) "" else "\nEstações: ${t.intermediarias.joinToString()}"))
        col.botao("Guardar rota") { caminhos(if (banco.salvarRota(Dados.nomeRota, s.origem)) "Rota guardada" else "Já guardada") }
    }
    col.texto("Rotas guardadas", 18f)
    for (r in banco.rotasSalvas())
        col.texto("${r.caminho} · sentido ${r.origem}" + if (r.sincronizado) " · ✓ sincronizada" else "")

    col.texto("Paradas", 18f)
    for (p in Dados.paradas + Dados.ramais) {
        col.texto(p.nome + if (p.ramalDe == null) " · km ${Dados.kmDe(p.nome)}" else " · ramal de ${Dados.parada(p.ramalDe).nome}", 17f)
        for (pt in Dados.pontosDa(p.slug)) col.texto("  · ${pt.nome} (${pt.tipo})")
        col.botao("Carimbar ${p.nome}") { carimbar("parada", p.slug, p.nome, p.lat, p.lng, Dados.raioParadaM, msg) }
        col.botao("Como chegar a ${p.nome}") { telaComoChegar(p.nome, p.lat, p.lng) }
    }

    col.texto("Estações", 18f)
    for (e in Dados.estacoes) {
        col.texto("${e.nome} · km ${e.km.toInt()} · ${e.entre.first} – ${e.entre.second}" + if (e.principal) " · principal" else "")
        col.botao("Carimbar ${e.nome}") { carimbar("estacao", e.id, e.nome, e.lat, e.lng, Dados.raioEstacaoM, msg) }
    }

    col.texto("Pontos turísticos", 18f)
    for (t in Dados.turisticos) {
        col.texto("${t.nome} · ${t.tipo} · ${t.paradaNome}\n${t.descricao}")
        col.botao("Carimbar ${t.nome}") { carimbar("ponto", t.id, t.nome, t.lat, t.lng, Dados.raioPontoM, msg) }
    }
}

/** Carimba [alvo] só dentro de [raio] metros da posição; senão diz a distância. */
private fun MainActivity.carimbar(tipo: String, alvo: String, nome: String, lat: Double, lng: Double, raio: Float, msg: TextView) {
    val (la, lo) = posicao() ?: run { msg.text = "Sem posição: ligue a localização."; return }
    val d = FloatArray(1).also { Location.distanceBetween(la, lo, lat, lng, it) }[0]
    when {
        d > raio -> msg.text = "Está a ${distanciaTexto(d)} de $nome"
        banco.registrarCheckin(tipo, alvo, la, lo, false) -> caminhos("Carimbado: $nome")
        else -> msg.text = "$nome já está carimbado"
    }
}

/** O passaporte: a capa e as páginas, 4 carimbos cada; as paradas feitas ou por fazer, os pontos e estações feitos. */
fun MainActivity.telaPassaporte() {
    val col = tela("Passaporte")
    col.addView(CapaPassaporteView(this, MainActivity.MARCA, Idioma.t("passaporte_palavras"), Idioma.t("lema")),
        LinearLayout.LayoutParams(MATCH_PARENT, 900))
    val paradas = banco.carimbos("parada")
    val carimbos = (Dados.paradas + Dados.ramais).map { it.nome to paradas[it.slug] } +
        banco.carimbos("ponto").map { (id, c) -> (Dados.pontos.firstOrNull { it.id == id }?.nome ?: id) to c } +
        banco.carimbos("estacao").map { (id, c) -> (Dados.estacoes.firstOrNull { it.id == id }?.nome ?: id) to c }
    carimbos.chunked(4).forEachIndexed { i, pagina ->
        col.addView(PaginaView(this, MainActivity.MARCA, i + 1), LinearLayout.LayoutParams(MATCH_PARENT, 120))
        val fila = LinearLayout(this)
        for ((nome, c) in pagina) {
            val quando = c?.feitoEm?.substringBefore('T')
            fila.addView(CarimboView(this, nome, c != null, quando, MainActivity.MARCA).apply {
                contentDescription = if (quando != null) "$nome · carimbado em $quando" else "$nome · por carimbar"
            }, LinearLayout.LayoutParams(0, 260, 1f))
        }
        col.addView(fila)
    }
}
