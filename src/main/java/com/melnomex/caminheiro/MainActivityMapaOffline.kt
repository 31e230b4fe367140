/*
 * The offline map screen (MapaOffline: state, download with progress, delete), how to get to a
 * place (Rota online, Roteador over the offline map otherwise; fastest first) and the app update
 * offered on the home (Atualizador).
 */
package com.melnomex.caminheiro

import android.content.BroadcastReceiver
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.WeakHashMap
import org.json.JSONObject

/** Um número com uma casa decimal e vírgula: 1,2. */
fun um(x: Double) = "%.1f".format(x).replace('.', ',')

private fun simNao(b: Boolean) = if (b) "sim" else "não"

/** Estado do mapa offline em texto simples. */
private fun MainActivity.infoMapa(): String {
    val o = JSONObject(MapaOffline.info(this))
    return "Tiles: ${simNao(o.getBoolean("tiles"))} · Ruas: ${simNao(o.getBoolean("ruas"))} · ${um(o.getLong("bytes") / 1e6)} MB" +
        if (o.getBoolean("baixando")) "\nA baixar…" else ""
}

fun MainActivity.telaMapaOffline() {
    val col = tela("Mapa offline")
    val info = col.texto(infoMapa())
    val progresso = col.texto("")
    val msg = col.texto("")
    col.botao("Baixar") {
        msg.text = "A baixar…"
        emFundo({
            MapaOffline.baixar(this, base) { feito, total -> runOnUiThread { progresso.text = "$feito / $total bytes" } }
        }) { erro -> msg.text = erro ?: "Mapa offline pronto."; info.text = infoMapa() }
    }
    col.botao("Apagar") { MapaOffline.apagar(this); msg.text = ""; info.text = infoMapa() }
}

fun MainActivity.telaComoChegar(nome: String, lat: Double, lng: Double) {
    val col = tela("Como chegar: $nome")
    val p = posicao() ?: run { col.texto("Sem posição: ligue a localização."); return }
    val msg = col.texto("A procurar rotas…")
    emFundo({ opcoesDeRota(p.first, p.second, lat, lng) }) { ops ->
        msg.text = if (ops.isEmpty()) "Sem rota: não há ligação nem mapa offline." else ""
        for ((rotulo, _, detalhe) in ops) col.texto("$rotulo · $detalhe", 17f)
    }
}

/** As opções (rótulo, minutos, detalhe), online e senão pelo mapa offline, a mais rápida primeiro. */
private fun MainActivity.opcoesDeRota(deLat: Double, deLng: Double, lat: Double, lng: Double): List<Triple<String, Int, String>> {
    val coords = "$deLng,$deLat;$lng,$lat"
    val offline = MapaOffline.pronto(this)
    val ruas = MapaOffline.arquivo(this, "ruas.bin")
    // (metros, segundos) da primeira rota de uma resposta OSRM
    fun osrm(txt: String?) = txt?.let { runCatching { JSONObject(it).getJSONArray("routes").getJSONObject(0) }.getOrNull() }
        ?.let { it.getDouble("distance") to it.getDouble("duration") }
    fun opcao(rotulo: String, r: Pair<Double, Double>, extra: String = "") =
        Triple(rotulo, (r.second / 60).toInt(), "${um(r.first / 1000)} km · ${Rota.tempo(r.second)}$extra")
    val carro = Rota.carro(deLat, deLng, lat, lng)?.let { opcao("De carro", it.metros to it.segundos) }
        ?: (if (offline) osrm(Roteador.rotaJson(ruas, "car", coords)) else null)?.let { opcao("De carro", it, " (mapa offline)") }
    val pe = osrm(Rota.osrmTexto("foot", coords))?.let { opcao("A pé", it) }
        ?: (if (offline) osrm(Roteador.rotaJson(ruas, "foot", coords)) else null)?.let { opcao("A pé", it, " (mapa offline)") }
    return listOfNotNull(carro, pe).sortedWith(TelaComoChegarSortedBy())
}

/** Quem ouve o resultado da instalação, por atividade (desregistado em fimDaAtualizacao). */
private val receptores = WeakHashMap<MainActivity, BroadcastReceiver>()

/** Procura versão nova e, havendo, oferece-a num bloco no topo da página inicial. */
fun MainActivity.procurarAtualizacao() {
    emFundo({ Atualizador.procurar(this, base) }) { v ->
        val col = (findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ScrollView)?.getChildAt(0) as? LinearLayout
        // Só na página inicial (a que começa pelo logotipo).
        if (v == null || col == null || col.getChildAt(0) !is LogoView) return@emFundo
        val bloco = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 16, 0, 16) }
        col.addView(bloco, 1)
        bloco.texto("Nova versão ${v.nome}", 17f)
        bloco.texto(v.notas)
        bloco.texto("${um(v.bytes / 1e6)} MB")
        val progresso = bloco.texto("")
        val msg = bloco.texto("")
        bloco.botao("Atualizar") {
            if (!Atualizador.podeInstalar(this)) { Atualizador.abrirPermissao(this); return@botao }
            if (this !in receptores) receptores[this] = Atualizador.registrar(this) { msg.text = it }
            emFundo({
                Atualizador.baixarEInstalar(this, base) { pct -> runOnUiThread { progresso.text = "A baixar… $pct%" } }
            }) { erro -> if (erro != null) msg.text = erro }
        }
    }
}

fun MainActivity.fimDaAtualizacao() {
    receptores.remove(this)?.let { unregisterReceiver(it) }
}
