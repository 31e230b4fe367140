/*
 * Registering a business from the province sheet (my data filled in, sent, with
 * an optional plan) and, in the account, my businesses with their plans: subscribe, cancel and
 * auto-renew. The form's messages go to one TextView found by its tag.
 */
package com.melnomex.caminheiro

import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Campos do formulário, na ordem de `campos`, e os de contacto guardados em `meus_dados`. */
private val CAMPOS = listOf("nome", "descricao", "localidade", "telefone", "site", "horario")
private val CONTATO = listOf("localidade", "telefone", "site", "horario")
private const val AVISO = "aviso_negocio"

private fun MainActivity.aviso(): TextView = window.decorView.findViewWithTag(AVISO)

private fun MainActivity.spinner(col: LinearLayout, itens: List<String>) = Spinner(this).apply {
    adapter = ArrayAdapter(this@spinner, android.R.layout.simple_spinner_item, itens)
}.also { col.addView(it) }

private fun rotuloPlano(p: JSONObject) = "${p.getString("nome")} · ${p.get("preco")} Kz / ${p.get("dias")} dias"

/** Formulário do negócio, aberto pela ficha da [provincia] (para onde volta). */
fun MainActivity.telaCadastroNegocio(provincia: String) {
    val col = tela("Registar o meu negócio") { telaProvincia(provincia) }
    val provincias = Provincias.lista.sortedWith(TelaCadastroNegocioSortedBy())
    val spProv = spinner(col, provincias.map { it.nome }).apply { setSelection(provincias.indexOfFirst { it.id == provincia }) }
    val tipos = Provincias.TIPOS.keys.toList()
    val spTipo = spinner(col, Provincias.TIPOS.values.toList())
    val (nome, descricao, localidade, telefone) = listOf("Nome", "Descrição", "Localidade", "Telefone").map { col.campo(it) }
    val site = col.campo("Site")
    val horario = col.campo("Horário")
    // Planos: "Sem plano" e depois os do servidor; `planos` leva os ids, null primeiro.
    col.texto("Plano")
    val rotulos = mutableListOf("Sem plano")
    val spPlano = spinner(col, rotulos)
    val planos = mutableListOf<String?>(null)
    emFundo({ sync.planos()?.optJSONArray("planos") }) { arr ->
        for (i in 0 until (arr?.length() ?: 0)) arr!!.getJSONObject(i).let { planos.add(it.getString("id")); rotulos.add(rotuloPlano(it)) }
        (spPlano.adapter as BaseAdapter).notifyDataSetChanged()
    }
    val lat = Ref.ObjectRef<Double?>()
    val lng = Ref.ObjectRef<Double?>()
    val pos = col.texto("")
    col.botao("Usar a minha posição") {
        val p = posicao()
        lat.element = p?.first; lng.element = p?.second
        pos.text = p?.let { "Posição: %.5f, %.5f".format(it.first, it.second) } ?: "Sem posição."
    }
    // Os dados de contacto do último negócio enviado (config `meus_dados`).
    val dados = HashMap<String, String>()
    JSONObject(banco.config("meus_dados", "{}")).let { j -> j.keys().forEach { dados[it] = j.getString(it) } }
    val ref = Ref.ObjectRef<Perfil?>().apply { element = banco.perfil() }
    col.botao("Preencher com os meus dados", PreencherMeusDadosLambda(ref, localidade, telefone, site, horario, this, dados))
    col.botao(Idioma.t("enviar"), EnviarFormularioLambda(provincias, spProv, tipos, spTipo, nome, descricao, localidade,
        telefone, site, horario, planos, spPlano, lat, lng, this, provincia))
    col.texto("").tag = AVISO
}

/** Preenche os campos vazios com os dados guardados da conta. */
fun MainActivity.preencherDados(perfil: Perfil?, localidade: EditText, telefone: EditText, site: EditText, horario: EditText,
                                dados: HashMap<String, String>) {
    aviso().text = when {
        perfil == null -> "Entre na sua conta para usar os seus dados."
        dados.isEmpty() -> "Ainda não há dados guardados."
        else -> {
            CONTATO.zip(listOf(localidade, telefone, site, horario)).forEach { (k, e) ->
                if (e.text.isEmpty()) e.setText(dados[k].orEmpty())
            }
            ""
        }
    }
}

/** Envia o negócio; guarda os dados de contacto, assina o plano escolhido e volta à ficha da [provincia]. */
fun MainActivity.enviarNegocio(provincias: List<Provincia>, spProvincia: Spinner, tipos: List<String>, spTipo: Spinner, campos: List<EditText>,
                               planos: List<String?>, spPlano: Spinner, lat: Double?, lng: Double?, provincia: String) {
    val j = JSONObject().put("provincia", provincias[spProvincia.selectedItemPosition].id)
        .put("tipo", tipos[spTipo.selectedItemPosition])
    CAMPOS.zip(campos).forEach { (k, e) -> j.put(k, e.text.toString().trim()) }
    lat?.let { j.put("lat", it) }
    lng?.let { j.put("lng", it) }
    val plano = planos[spPlano.selectedItemPosition]
    val msg = aviso().apply { text = "A enviar…" }
    emFundo({
        val (id, erro) = sync.cadastrarComercio(j)
        if (id == null) erro else {
            banco.setConfig("meus_dados", JSONObject().apply { CONTATO.forEach { put(it, j.getString(it)) } }.toString())
            plano?.let { sync.assinar(id, it).second?.let { e -> "Negócio registado, mas o plano não: $e" } }
        }
    }) { erro -> if (erro == null) telaProvincia(provincia) else msg.text = erro }
}

/** Os negócios da conta, na tela da conta, com o plano de cada um. */
fun MainActivity.meusNegocios(col: LinearLayout) {
    col.texto("Os meus negócios", 18f)
    mostrarMeus(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { col.addView(it) }, "")
}

/** (Re)desenha a [lista] dos meus negócios, com [aviso] (a última resposta) por cima. */
private fun MainActivity.mostrarMeus(lista: LinearLayout, aviso: String) {
    emFundo({ sync.meusComercios() }) { arr ->
        lista.removeAllViews()
        if (aviso.isNotEmpty()) lista.texto(aviso)
        if (arr == null) lista.texto("Sem conexão com o servidor.")
        val depois = { a: String -> mostrarMeus(lista, a) }
        for (i in 0 until (arr?.length() ?: 0)) {
            val c = arr!!.getJSONObject(i)
            val a = c.optJSONObject("assinatura")
            val bloco = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { lista.addView(it) }
            bloco.texto(c.getString("nome"), 16f)
            if (a == null) {
                bloco.texto("Sem plano")
                bloco.botao("Assinar") {
                    emFundo({ sync.planos()?.optJSONArray("planos") }) { ps ->
                        if (ps == null) bloco.texto("Sem conexão com o servidor.")
                        for (k in 0 until (ps?.length() ?: 0)) ps!!.getJSONObject(k).let { p ->
                            bloco.botao(rotuloPlano(p)) {
                                emFundo({ sync.assinar(c.getString("id"), p.getString("id")) }) { (r, e) ->
                                    depois(e ?: "Assinatura: ${r!!.getString("estado")}")
                                }
                            }
                        }
                    }
                }
            } else {
                val id = a.getString("id")
                val renova = a.getBoolean("renovacao")
                bloco.texto("Plano ${a.getString("plano")} · ${a.getString("estado")} · renovação ${if (renova) "ligada" else "desligada"}")
                bloco.botao("Cancelar") { emFundo({ sync.cancelarAssinatura(id) }) { depois(it ?: "Assinatura cancelada.") } }
                bloco.addView(Switch(this).apply {
                    text = "Renovação automática"; isChecked = renova
                    setOnCheckedChangeListener { _, v ->
                        emFundo({ sync.renovacao(id, v) }) { depois(it ?: "Renovação ${if (v) "ligada" else "desligada"}.") }
                    }
                })
            }
        }
    }
}
