/*
 * The map of provinces, the province sheet (data, risk, photo, places by type with the
 * businesses from the server), the place list with search, the place sheet with pin and reviews,
 * and the pinned places on the home.
 */
package com.melnomex.caminheiro

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import org.json.JSONArray

/** Mapa das províncias; tocar numa abre a ficha dela. Por baixo, a província onde se está. */
fun MainActivity.telaMapa() {
    val col = tela("Mapa")
    val pos = posicao()
    col.addView(AngolaView(this, pos, aoTocar = { telaProvincia(it.id) }), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    pos?.let { (lat, lng) -> Provincias.provinciaDe(lat, lng)?.let { col.texto("Você está em: ${it.nome}") } }
}

/** Ficha da província: dados, risco, foto, lugares por tipo (com os negócios do servidor). */
fun MainActivity.telaProvincia(id: String) {
    val p = Provincias.porId(id)
    val col = tela(p.nome)
    col.addView(SilhuetaView(this, p), LinearLayout.LayoutParams(MATCH_PARENT, 360))
    p.capital?.let { col.texto("Capital: $it") }
    p.areaKm2?.let { col.texto("Área: $it km²") }
    p.criadaEm?.let { col.texto("Criada em: $it") }
    p.resumo?.let { col.texto(it + if (p.resumoAntigo) "\n(Resumo antigo: pode estar desatualizado.)" else "") }
    p.resumoUrl?.let { link(col, "Ler mais", it) }
    val r = p.risco
    col.texto("Risco: ${r.nivel}", 18f)
    r.texto?.let { col.texto(it) }
    col.texto(r.geral)
    link(col, "Fonte: ${r.fonteNome}", r.fonteUrl)
    col.texto("Atualizado em ${r.atualizado} · consultado em ${r.consultado}", 12f)
    p.foto?.let { foto(col, it) }
    link(col, "Limites: ${p.limiteFonte}", p.limiteUrl)
    // Lugares por tipo; os negócios chegam depois do servidor e atualizam as contagens.
    var negocios = emptyList<Lugar>()
    fun doTipo(tipo: String) = Provincias.lugaresDa(id, tipo) + negocios.filter { it.tipo == tipo }
    val linhas = Provincias.TIPOS.map { (tipo, nome) -> col.linha("") { telaLista(nome, doTipo(tipo)) } }
    fun contar() = Provincias.TIPOS.entries.forEachIndexed { i, (tipo, nome) -> linhas[i].text = "$nome (${doTipo(tipo).size})" }
    contar()
    emFundo({ sync.comercios(id) }) { arr ->
        if (arr != null) {
            negocios = (0 until arr.length()).map { Provincias.lugarDe(arr.getJSONObject(it), true, base) }
            contar()
        }
    }
    col.botao("Registar o meu negócio") { telaCadastroNegocio(p.id) }
}

/** Lista de lugares com busca. */
private fun MainActivity.telaLista(titulo: String, todos: List<Lugar>) {
    val col = tela(titulo)
    val busca = col.campo("Procurar")
    val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    col.addView(lista)
    busca.addTextChangedListener(TelaListaTextWatcher(lista, todos, this))
    mostrarLista(lista, todos, "")
}

/** Ficha do lugar: os dados que tem, fotos, fixar, como chegar e avaliações. */
fun MainActivity.telaLugar(l: Lugar) {
    val col = tela(l.nome)
    col.texto(l.categoria + (if (l.doComerciante) " · negócio" else "") + (if (l.destaque) " · ★ destaque" else ""))
    l.foto?.let { foto(col, it) }
    l.descricao?.let { col.texto(it) }
    listOf("Local" to l.localidade, "Telefone" to l.telefone, "Site" to l.site, "Horário" to l.horario,
        "Cozinha" to l.cozinha, "Preços" to l.precos).forEach { (rotulo, v) -> v?.let { col.texto("$rotulo: $it") } }
    if (l.wifi) col.texto("Wi-Fi" + (l.wifiSenha?.let { " · senha: $it" } ?: ""))
    for (u in l.fotosExtras) {
        val img = ImageView(this).apply { adjustViewBounds = true }
        col.addView(img, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        Imagem.carregar(this, u, img, resources.displayMetrics.widthPixels) { img.visibility = View.GONE }
    }
    l.fonteUrl?.let { link(col, "Fonte: ${l.fonte}", it) } ?: col.texto("Fonte: ${l.fonte}", 12f)
    fun rotulo() = if (banco.estaFixado(l.id)) "Desafixar" else "Fixar"
    lateinit var fixar: TextView
    fixar = col.botao(rotulo()) {
        if (banco.estaFixado(l.id)) banco.desafixar(l.id) else banco.fixar(Fixado(l.id, l.nome, l.tipo, l.provincia, l.lat, l.lng))
        fixar.text = rotulo()
    }
    if (l.lat != null && l.lng != null) col.botao("Como chegar") { telaComoChegar(l.nome, l.lat, l.lng) }
    // Avaliações: a lista, a nota, o comentário e o botão de publicar.
    col.texto("Avaliações", 18f)
    val avaliacoes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    col.addView(avaliacoes)
    val nota = RatingBar(this).apply { numStars = 5; stepSize = 1f }
    col.addView(nota, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    val comentario = col.campo("Comentário")
    val mostrar = MostrarAvaliacoesLambda(nota, comentario, this, l, avaliacoes)
    lateinit var erro: TextView
    col.botao("Publicar") {
        val n = nota.rating.toInt(); val t = comentario.text.toString()
        emFundo({ sync.avaliar(l.id, n, t) }) { e -> erro.text = e.orEmpty(); if (e == null) mostrar() }
    }
    erro = col.texto("")
    mostrar()
}

/** Os lugares fixados, na página inicial; nada quando não há. */
fun MainActivity.fixadosNaHome(col: LinearLayout) {
    val fixados = banco.fixados()
    if (fixados.isEmpty()) return
    col.texto("Fixados", 18f)
    for (f in fixados) col.linha(f.nome) { lugarPorId(f.id)?.let { telaLugar(it) } }
}

/** O lugar com este id, entre os do país e os da cidade aberta. */
fun lugarPorId(id: String): Lugar? =
    (Provincias.lugares + Cidades.getAtual()?.lugares.orEmpty()).firstOrNull { it.id == id }

/** Se o nome, a categoria ou a localidade do lugar contêm [filtro] (sem olhar a maiúsculas). */
fun Lugar.contem(filtro: String) = listOfNotNull(nome, categoria, localidade).any { it.contains(filtro, ignoreCase = true) }

/** Mostra os lugares cujo nome, categoria ou localidade contém [filtro] (sem olhar a maiúsculas). */
fun MainActivity.mostrarLista(lista: LinearLayout, todos: List<Lugar>, filtro: String) {
    lista.removeAllViews()
    for (l in todos.filter { it.contem(filtro) })
        lista.linha(listOfNotNull(l.nome, l.categoria, l.localidade, if (l.doComerciante) "negócio" else null).joinToString(" · ")) { telaLugar(l) }
}

/** Limpa o formulário e recarrega do servidor as avaliações do lugar. */
fun MainActivity.avaliacoesDoLugar(ratingBar: RatingBar, editText: EditText, lugar: Lugar, layout: LinearLayout) {
    ratingBar.rating = 0f
    editText.setText("")
    layout.removeAllViews()
    emFundo({ sync.avaliacoes(lugar.id) }) { r ->
        if (r == null) layout.texto("Sem ligação: as avaliações não foram carregadas.")
        else {
            layout.texto("Nota média ${r.optDouble("media")} (${r.optInt("total")} avaliações)")
            val arr = r.optJSONArray("avaliacoes") ?: JSONArray()
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { a ->
                layout.texto("${"★".repeat(a.optInt("nota"))} ${a.optString("texto")}\n${a.optString("nome")} · ${a.optString("em")}", 14f)
            }
        }
    }
}

/** Linha que abre [url] no navegador. */
private fun MainActivity.link(col: LinearLayout, s: String, url: String) =
    col.linha(s) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

/** A foto e o seu crédito; se não carregar, some com o crédito. */
fun MainActivity.foto(col: LinearLayout, f: Foto) {
    val img = ImageView(this).apply { adjustViewBounds = true }
    col.addView(img, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    val credito = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    col.addView(credito)
    f.legenda?.let { credito.texto(it, 13f) }
    listOfNotNull(f.autor, f.licenca).takeIf { it.isNotEmpty() }?.let { credito.texto("Foto: " + it.joinToString(" · "), 12f) }
    f.pagina?.let { link(credito, "Página da foto", it) }
    Imagem.carregar(this, f.url, img, resources.displayMetrics.widthPixels) {
        img.visibility = View.GONE; credito.visibility = View.GONE
    }
}
