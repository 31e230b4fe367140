/*
 * Stand-in for the app's server, community part: place photos, place reports, the city tip board,
 * crowd-marked toilets and service providers (with one-time codes that let a client rate a
 * provider once). State lives in memory; Servidor calls tratar under its lock.
 */
package com.melnomex.caminheiro.stubs

import org.json.JSONArray
import org.json.JSONObject

class Comunidade(private val s: Servidor) {
    private val fotos = ArrayList<JSONObject>()          // {lugar, caminho, nome}
    private val relatos = LinkedHashMap<String, IntArray>()
    private val dicas = ArrayList<JSONObject>()
    private val banheiros = ArrayList<JSONObject>()
    private val prestadores = LinkedHashMap<String, Prestador>()
    private val servicos = LinkedHashMap<String, Servico>()
    private val denuncias = ArrayList<JSONObject>()

    class Prestador(val id: String, val dono: String, val dados: JSONObject) {
        val avaliacoes = ArrayList<JSONObject>()       // {id, nota, texto, resposta, servico, autor}
        fun media() = media(avaliacoes.map { it.getInt("nota") })
        fun completo() = JSONObject(dados.toString()).put("id", id).put("media", media())
            .put("avaliacoes", JSONArray(avaliacoes.map { JSONObject(it, arrayOf("id", "nota", "texto", "resposta")) }))
    }
    class Servico(val id: String, val prestador: String, val codigo: String) {
        var cliente: String? = null
        var avaliado = false
    }

    fun tratar(p: Pedido): Resposta? = when {
        p.e("POST", "api", "fotos") -> {
            val lugar = p.txt("lugar").ifEmpty { throw Erro(400, "Falta o lugar") }
            val caminho = s.guardarImagem(p.txt("imagem"))
            fotos.add(obj("lugar" to lugar, "caminho" to caminho, "nome" to p.txt("nome")))
            json(obj("aviso" to "Foto recebida."), 201)
        }
        p.e("GET", "api", "fotos") -> json(obj("fotos" to JSONArray(fotos.filter { it.getString("lugar") == p.q("lugar") }
            .map { JSONObject(it, arrayOf("caminho", "nome")) })))
        p.e("GET", "api", "fotos", "resumo") -> json(JSONObject(fotos.groupingBy { it.getString("lugar") }.eachCount()))
        p.e("POST", "api", "relatos") -> {
            val lugar = p.txt("lugar").ifEmpty { throw Erro(400, "Falta o lugar") }
            val i = TIPOS_RELATO.indexOf(p.txt("tipo"))
            if (i < 0) throw Erro(400, "Tipo de relato desconhecido: ${p.txt("tipo")}")
            relatos.getOrPut(lugar) { IntArray(TIPOS_RELATO.size) }[i]++
            ok(201)
        }
        p.e("GET", "api", "relatos") -> json(JSONObject().apply {
            for (l in p.q("lugares").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val n = relatos[l] ?: IntArray(TIPOS_RELATO.size)
                put(l, JSONObject().apply { TIPOS_RELATO.forEachIndexed { i, t -> put(t, n[i]) } })
            }
        })
        p.e("POST", "api", "dicas") -> {
            if (p.txt("texto").isEmpty()) throw Erro(400, "A dica está vazia")
            if (p.txt("cidade").isEmpty()) throw Erro(400, "Falta a cidade")
            dicas.add(obj("cidade" to p.txt("cidade"), "cat" to p.txt("cat"), "texto" to p.txt("texto"),
                "lugar" to p.txt("lugar"), "lugarNome" to p.txt("lugarNome"), "em" to agora()))
            ok(201)
        }
        p.e("GET", "api", "dicas") -> {
            val lugares = p.q("lugares").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            json(obj("dicas" to JSONArray(dicas.asReversed().filter {
                it.getString("cidade") == p.q("cidade") && (p.q("cat").isEmpty() || it.getString("cat") == p.q("cat")) &&
                    (lugares.isEmpty() || it.getString("lugar").isEmpty() || it.getString("lugar") in lugares)
            }.map { JSONObject(it, arrayOf("texto", "cat", "lugar", "lugarNome", "em")) })))
        }
        p.e("POST", "api", "banheiros") -> {
            val lat = (p.corpo.opt("lat") as? Number)?.toDouble()?.takeIf { it in -90.0..90.0 }
            val lng = (p.corpo.opt("lng") as? Number)?.toDouble()?.takeIf { it in -180.0..180.0 }
            if (lat == null || lng == null) throw Erro(400, "Coordenadas inválidas")
            banheiros.add(obj("lat" to lat, "lng" to lng, "gratis" to p.txt("gratis"), "nota" to p.txt("nota")))
            json(obj("aviso" to "Banheiro marcado."), 201)
        }
        p.e("GET", "api", "banheiros") -> json(obj("banheiros" to JSONArray(banheiros)))
        p.e("GET", "api", "prestadores") -> json(obj("prestadores" to JSONArray(prestadores.values
            .filter { p.q("cidade").isEmpty() || it.dados.getString("cidade") == p.q("cidade") }
            .map { pr -> JSONObject(pr.dados, arrayOf("nome", "servico", "telefone")).put("id", pr.id).put("media", pr.media()) })))
        p.e("GET", "api", "prestadores", "meus") -> s.conta(p).let { c ->
            json(obj("prestadores" to JSONArray(prestadores.values.filter { it.dono == c.id }.map { it.completo() })))
        }
        p.e("GET", "api", "prestadores", "*") -> json(prestador(p).completo())
        p.e("POST", "api", "prestadores") -> {
            val c = s.conta(p)
            for ((campo, rotulo) in listOf("nome" to "O nome", "servico" to "O serviço", "cidade" to "A cidade"))
                if (p.txt(campo).isEmpty()) throw Erro(400, "$rotulo é obrigatório")
            val pr = Prestador("pr${prestadores.size + 1}", c.id,
                JSONObject().apply { for (k in listOf("nome", "servico", "cidade", "telefone", "descricao")) put(k, p.txt(k)) })
            prestadores[pr.id] = pr
            json(pr.completo(), 201)
        }
        p.e("POST", "api", "prestadores", "*", "codigo") -> {
            val pr = doDono(p)
            var codigo: String
            do codigo = s.digitos(6) while (servicos.values.any { it.codigo == codigo && it.cliente == null })
            val sv = Servico("sv${servicos.size + 1}", pr.id, codigo)
            servicos[sv.id] = sv
            json(obj("codigo" to codigo, "servico" to sv.id), 201)
        }
        p.e("POST", "api", "servicos", "confirmar") -> {
            val c = s.conta(p)
            val sv = servicos.values.firstOrNull { it.codigo == p.txt("codigo") && it.cliente == null }
                ?: throw Erro(404, "Código desconhecido ou já usado")
            if (prestadores[sv.prestador]?.dono == c.id) throw Erro(400, "Não pode confirmar um serviço seu")
            sv.cliente = c.id
            json(obj("servico" to sv.id, "prestador" to sv.prestador))
        }
        p.e("POST", "api", "prestadores", "*", "avaliar") -> {
            val c = s.conta(p)
            val pr = prestador(p)
            val sv = servicos[p.txt("servico")]?.takeIf { it.prestador == pr.id && it.cliente == c.id }
                ?: throw Erro(400, "Só pode avaliar um serviço confirmado por si")
            if (sv.avaliado) throw Erro(400, "Este serviço já foi avaliado")
            val nota = p.nota()
            sv.avaliado = true
            pr.avaliacoes.add(obj("id" to pr.avaliacoes.size + 1, "nota" to nota, "texto" to p.txt("texto"),
                "resposta" to null, "servico" to sv.id, "autor" to c.id))
            ok(201)
        }
        p.e("POST", "api", "prestadores", "*", "responder") -> {
            val pr = doDono(p)
            val a = pr.avaliacoes.firstOrNull { it.getInt("id") == p.corpo.optInt("avaliacao", -1) }
                ?: throw Erro(404, "Avaliação não encontrada")
            a.put("resposta", p.txt("texto").ifEmpty { throw Erro(400, "A resposta está vazia") })
            ok()
        }
        p.e("POST", "api", "prestadores", "*", "denunciar") -> {
            val pr = prestador(p)
            if (p.txt("texto").isEmpty()) throw Erro(400, "Descreva o problema")
            denuncias.add(obj("prestador" to pr.id, "texto" to p.txt("texto"), "em" to agora()))
            ok(201)
        }
        else -> null
    }

    private fun prestador(p: Pedido) = prestadores[p[2]] ?: throw Erro(404, "Prestador não encontrado")

    private fun doDono(p: Pedido): Prestador {
        val c = s.conta(p)
        return prestador(p).also { if (it.dono != c.id) throw Erro(403, "Este prestador não é da sua conta") }
    }

    companion object {
        val TIPOS_RELATO = listOf("existe", "fechou", "tem_dinheiro", "sem_dinheiro")
    }
}
