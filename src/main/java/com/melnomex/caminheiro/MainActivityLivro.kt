/*
 * The Book (a WebView page served from the assets, talking to the app through LivroPonte) and the
 * service providers: a provider's sheet with confirm-by-code, rating and report, and the account's
 * own providers with codes, answers and registration.
 */
package com.melnomex.caminheiro

import android.util.Base64
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/** Página do Livro: a WebView com a ponte; os pedidos da página correm em fundo e a resposta volta a ela. */
fun MainActivity.telaLivro() {
    val web = WebView(this).apply { settings.javaScriptEnabled = true }
    val ponte = LivroPonte(this, banco, packageManager.getPackageInfo(packageName, 0).versionName ?: "", ::posicao) { tela, arg ->
        runOnUiThread { abrirDoLivro(web, tela, arg) }   // a ponte chama fora da thread principal
    }
    ponte.mapaInfo = { MapaOffline.info(this) }
    ponte.rede = { tipo, chave, lugar, dados ->
        if (tipo == "baixarMapa") thread {
            val erro = MapaOffline.baixar(this, base) { feito, total ->
                runOnUiThread { responder(web, "mapa", JSONObject().put("feito", feito).put("total", total).toString()) }
            }
            runOnUiThread { responder(web, "mapa", JSONObject().put("ok", erro == null).put("erro", erro).toString()) }
        } else emFundo({ pedidoDoLivro(tipo, lugar, dados) ?: JSONObject().put("erro", "Sem resposta. Tente de novo.").toString() }) {
            responder(web, chave, it)
        }
    }
    web.addJavascriptInterface(ponte, "ponte")
    web.loadUrl("file:///android_asset/livro.html")
    val raiz = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.areia)) }
    raiz.botao("← Voltar") { home() }
    raiz.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    setContentView(raiz)
    // Notas, fotos e banheiros da comunidade ficam no pacote, onde a página os lê.
    thread {
        sync.notasTexto()?.let { guardarNoPacote("notas.json", it) }
        sync.fotosTexto()?.let { guardarNoPacote("fotos.json", it) }
        sync.banheirosTexto()?.let { guardarNoPacote("banheiros.json", it) }
    }
}

private fun MainActivity.guardarNoPacote(nome: String, texto: String) =
    File(Pacote.dir(this), nome).writeText(texto)

private fun responder(web: WebView, chave: String, texto: String) =
    web.evaluateJavascript("resposta(" + JSONObject.quote(chave) + "," + JSONObject.quote(texto) + ")", null)

/** As telas que a página pede. */
private fun MainActivity.abrirDoLivro(web: WebView, tela: String, arg: String) {
    when (tela) {
        "prestadoresCidade" -> emFundo({ sync.prestadoresTexto(arg)?.let { guardarNoPacote("prestadores-$arg.json", it) } }) {
            responder(web, "prestadores", arg)
        }
        "prestador" -> telaPrestador(arg)
        "lugar" -> lugarPorId(arg)?.let { telaLugar(it) }
    }
}

/** Faz um pedido da página (já validado pela ponte); devolve o texto para ela ou null na falha. */
private fun MainActivity.pedidoDoLivro(tipo: String, lugar: String, dados: String): String? = when (tipo) {
    "relatos" -> sync.relatosTexto(lugar)
    "relatar" -> sync.relatar(lugar, dados)
    "dicas" -> dados.split("|", limit = 2).let { (tema, lugares) -> sync.dicasTexto(lugar, tema, lugares) }
    "darDica" -> sync.darDica(lugar, JSONObject(dados))
    "banheiro" -> lugar.split(",").let { (lat, lng, gratis) ->
        val (ok, aviso) = sync.marcarBanheiro(lat.toDouble(), lng.toDouble(), gratis, dados)
        JSONObject().put("ok", ok).put("aviso", aviso).toString()
    }
    "enviarFoto" -> dados.split("\u0000", limit = 2).let { (nome, imagem) ->
        val (ok, aviso) = sync.enviarFotoLugar(lugar, nome, imagem)
        JSONObject().put("ok", ok).put("aviso", aviso).toString()
    }
    "avaliacoes" -> sync.avaliacoesTexto(lugar)
    "fotos" -> sync.fotosLugarTexto(lugar)?.let { t ->
        val j = JSONObject(t)
        val fotos = j.getJSONArray("fotos")
        for (i in 0 until fotos.length()) fotos.getJSONObject(i).let { f ->
            sync.imagem(f.getString("caminho"))?.let { f.put("dados", "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP)) }
        }
        j.toString()
    }
    "rua" -> lugar.split(",").let { (lat, lng) -> Roteador.ruaPerto(MapaOffline.arquivo(this, "ruas.bin"), lat.toDouble(), lng.toDouble()) }
    "rota" -> {
        // A página manda "lat,lng;lat,lng"; o Roteador e o OSRM querem "lng,lat;lng,lat".
        val coords = dados.split(";").joinToString(";") { it.split(",").reversed().joinToString(",") }
        if (MapaOffline.pronto(this)) Roteador.rotaJson(MapaOffline.arquivo(this, "ruas.bin"), lugar, coords)
        else Rota.osrmTexto(lugar, coords)
    }
    else -> null
}

/** Ficha de um prestador: dados, avaliações, confirmar um serviço pelo código e avaliá-lo, denunciar. */
fun MainActivity.telaPrestador(id: String) {
    val col = tela("Prestador", voltar = { telaLivro() })
    emFundo({ sync.prestador(id) }) { p ->
        if (p == null) { col.texto(Idioma.t("sem_conexao")); return@emFundo }
        col.texto(p.optString("nome"), 20f)
        col.texto("${p.optString("servico")} · ${p.optString("telefone")}")
        col.texto(p.optString("descricao"))
        col.texto("Média: ${p.optDouble("media", 0.0)} ★")
        avaliacoes(col, p) { _, _ -> }
        val codigo = col.campo("Código")
        val caixa = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.botao("Confirmar serviço") {
            val c = codigo.text.toString().trim()
            emFundo({ sync.confirmarServico(c) }) { (r, erro) ->
                caixa.removeAllViews()
                if (r == null) { caixa.texto(erro.orEmpty()); return@emFundo }
                caixa.texto("Serviço confirmado. Avalie-o:")
                val nota = RatingBar(this).apply { numStars = 5; stepSize = 1f }.also { caixa.addView(it) }
                val texto = caixa.campo("Comentário")
                caixa.botao("Avaliar", EnviarAvaliacaoLambda(nota, this, id, r.getString("servico"), texto))
            }
        }
        col.addView(caixa)
        val motivo = col.campo("Motivo")
        lateinit var msg: TextView
        col.botao("Denunciar") {
            val t = motivo.text.toString()
            emFundo({ sync.denunciarPrestador(id, t) }) { msg.text = it ?: "Denúncia enviada." }
        }
        msg = col.texto("")
    }
}

/** As avaliações de um prestador (nota, texto e resposta); [depois] acrescenta algo a cada uma. */
private fun MainActivity.avaliacoes(col: LinearLayout, p: JSONObject, depois: (LinearLayout, JSONObject) -> Unit) {
    val avs = p.optJSONArray("avaliacoes") ?: return
    for (i in 0 until avs.length()) avs.getJSONObject(i).let { a ->
        col.texto("${a.getInt("nota")} ★ · ${a.optString("texto")}" +
            (if (a.isNull("resposta")) "" else "\nResposta: ${a.getString("resposta")}"))
        depois(col, a)
    }
}

/** Corpo de MainActivity.enviarAvaliacao: avalia o serviço confirmado e refresca a ficha. */
fun MainActivity.avaliarPrestador(ratingBar: RatingBar, prestador: String, servico: String, editText: EditText) {
    val nota = ratingBar.rating.toInt(); val texto = editText.text.toString()
    emFundo({ sync.avaliarPrestador(prestador, servico, nota, texto) }) { erro ->
        Toast.makeText(this, erro ?: "Avaliação enviada.", Toast.LENGTH_LONG).show()
        if (erro == null) telaPrestador(prestador)
    }
}

/** Na conta: os prestadores da conta (código de serviço, respostas) e o registo de um novo. */
fun MainActivity.meusServicos(col: LinearLayout) {
    col.texto("Os meus serviços", 18f)
    val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { col.addView(it) }
    emFundo({ sync.meusPrestadores() }) { arr ->
        if (arr == null) { lista.texto(Idioma.t("sem_conexao")); return@emFundo }
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { p ->
            val id = p.getString("id")
            lista.texto("${p.optString("nome")} · ${p.optString("servico")} · ${p.optString("cidade")}", 16f)
            lateinit var msg: TextView
            lista.botao("Gerar código") {
                emFundo({ sync.gerarCodigoServico(id) }) { (r, erro) -> msg.text = r?.let { "Código: ${it.getString("codigo")}" } ?: erro }
            }
            msg = lista.texto("")
            avaliacoes(lista, p) { c, a ->
                val resposta = c.campo("Resposta")
                c.botao("Responder") {
                    val t = resposta.text.toString()
                    emFundo({ sync.responderPrestador(id, a.getInt("id"), t) }) { erro -> if (erro == null) telaConta() else msg.text = erro }
                }
            }
        }
    }
    val campos = listOf("nome" to "Nome", "servico" to "Serviço", "cidade" to "Cidade", "telefone" to "Telefone",
        "descricao" to "Descrição").map { (k, dica) -> k to col.campo(dica) }
    lateinit var msg: TextView
    col.botao("Registar serviço") {
        val j = JSONObject().apply { campos.forEach { (k, e) -> put(k, e.text.toString().trim()) } }
        emFundo({ sync.cadastrarPrestador(j) }) { (p, erro) -> if (p != null) telaConta() else msg.text = erro }
    }
    msg = col.texto("")
}
