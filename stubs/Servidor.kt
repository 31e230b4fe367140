/*
 * Stand-in for the app's server (Sincronizador.PADRAO), for tests and local runs: a small HTTP
 * server on 127.0.0.1 that keeps accounts, sessions, check-ins, Book stamps, reviews, businesses,
 * subscriptions and sponsorship requests in memory, and serves the country packages and the APK.
 * Community calls (photos, reports, tips, toilets, providers) are in Comunidade.kt; the offline
 * map, the street graph and the OSRM stand-in are in Mapa.kt. Every answer is computed from the
 * request and the state kept here; nothing is persisted.
 */
package com.melnomex.caminheiro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refusal: becomes {"erro": mensagem} with this status. */
class Erro(val status: Int, mensagem: String) : Exception(mensagem)

class Resposta(val status: Int, val corpo: ByteArray, val tipo: String = "application/json; charset=utf-8",
               val cabecalhos: Map<String, String> = emptyMap())

fun json(v: Any, status: Int = 200) = Resposta(status, v.toString().toByteArray())
fun ok(status: Int = 200) = json(JSONObject().put("ok", true), status)
fun obj(vararg pares: Pair<String, Any?>) = JSONObject().apply { pares.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun media(notas: List<Int>) = if (notas.isEmpty()) 0.0 else Math.round(notas.average() * 10) / 10.0
fun agora(): String = Instant.now().toString()
fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

/** One request: method, URL-decoded path segments, query parameters and the JSON body. */
class Pedido(val metodo: String, caminho: String, consulta: String?, val autorizacao: String?, val intervalo: String?,
             private val bruto: ByteArray) {
    val partes = caminho.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val query = consulta.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
    val corpo: JSONObject by lazy {
        val t = String(bruto, Charsets.UTF_8).trim()
        if (t.isEmpty()) JSONObject() else try { JSONObject(t) } catch (e: JSONException) { throw Erro(400, "Corpo JSON inválido") }
    }
    operator fun get(i: Int) = partes[i]
    fun q(nome: String) = query[nome].orEmpty().trim()
    /** A body field as trimmed text; absent or null gives "". */
    fun txt(nome: String) = if (corpo.isNull(nome)) "" else corpo.opt(nome).toString().trim()
    fun nota(): Int = (corpo.opt("nota") as? Number)?.toDouble()?.takeIf { it in 1.0..5.0 && it % 1 == 0.0 }?.toInt()
        ?: throw Erro(400, "A nota deve ser um número inteiro de 1 a 5")
    /** True when the method matches and every segment equals the pattern's ("*" = any). */
    fun e(m: String, vararg padrao: String) = metodo == m && partes.size == padrao.size &&
        padrao.indices.all { padrao[it] == "*" || padrao[it] == partes[it] }
}

class Conta(val id: String, val numero: Int, val nome: String, val email: String, val senha: String) {
    val uuids = HashSet<String>()
    val checkins = ArrayList<JSONObject>()
    val rotas = JSONArray()
    val livro = LinkedHashMap<String, JSONObject>()
    fun perfil() = obj("id" to id, "numero" to numero, "nome" to nome, "email" to email)
}

class Servidor(val pacotes: File = File("stubs/pacotes"), val assets: File = File("src/main/assets")) {
    var url: String = ""
        private set
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val aleatorio = SecureRandom()

    private val contas = LinkedHashMap<String, Conta>()
    private val tokens = HashMap<String, Conta>()
    private val avaliacoes = ArrayList<JSONObject>()      // {lugar,nota,texto,nome,em}
    private val comercios = LinkedHashMap<String, JSONObject>()
    private val assinaturas = LinkedHashMap<String, JSONObject>()
    private val patrocinios = ArrayList<JSONObject>()
    /** Uploaded images by file name, served at /fotos/<nome>. */
    val imagens = HashMap<String, ByteArray>()
    private val comunidade = Comunidade(this)
    private val mapa = Mapa()
    private val apk = ByteArray(200_000) { i -> if (i < 4) "PK\u0003\u0004"[i].code.toByte() else (i * 31 % 251).toByte() }

    fun iniciar(porta: Int = 0): Servidor {
        val h = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0)
        pool = Executors.newFixedThreadPool(4).also { h.executor = it }
        h.createContext("/") { atender(it) }
        h.start()
        http = h
        url = "http://127.0.0.1:${h.address.port}"
        return this
    }

    fun parar() {
        http?.stop(0); http = null
        pool?.shutdownNow(); pool = null
    }

    private fun atender(ex: HttpExchange) {
        val r = try {
            val p = Pedido(ex.requestMethod.uppercase(), ex.requestURI.rawPath, ex.requestURI.rawQuery,
                ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Range"), ex.requestBody.readBytes())
            synchronized(this) { tratar(p) } ?: throw Erro(404, "Caminho não encontrado: ${ex.requestURI.path}")
        } catch (e: Erro) {
            json(obj("erro" to e.message), e.status)
        } catch (e: JSONException) {
            json(obj("erro" to "Pedido inválido: ${e.message}"), 400)
        } catch (e: Exception) {
            json(obj("erro" to "Erro interno: ${e.javaClass.simpleName}"), 500)
        }
        try {
            ex.responseHeaders.set("Content-Type", r.tipo)
            r.cabecalhos.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.sendResponseHeaders(r.status, if (r.corpo.isEmpty()) -1 else r.corpo.size.toLong())
            if (r.corpo.isNotEmpty()) ex.responseBody.write(r.corpo)
        } catch (_: java.io.IOException) {
            // the client went away
        } finally { ex.close() }
    }

    /** The account of the request's Bearer token, or 401. */
    fun conta(p: Pedido): Conta {
        val t = p.autorizacao?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: throw Erro(401, "É preciso entrar na conta (falta o token de sessão)")
        return tokens[t] ?: throw Erro(401, "Sessão inválida: entre de novo na sua conta")
    }

    fun aleatorioHex(bytes: Int) = ByteArray(bytes).also { aleatorio.nextBytes(it) }.hex()
    fun digitos(n: Int) = (1..n).joinToString("") { aleatorio.nextInt(10).toString() }

    /** Decodes a "data:image/…;base64,…" URL, stores the bytes and returns their path. */
    fun guardarImagem(dataUrl: String): String {
        val m = Regex("""^data:image/(jpeg|jpg|png|webp);base64,(.+)$""", RegexOption.DOT_MATCHES_ALL).find(dataUrl.trim())
            ?: throw Erro(400, "A imagem deve vir como data URL (data:image/jpeg;base64,…)")
        val bytes = try { Base64.getMimeDecoder().decode(m.groupValues[2]) } catch (e: IllegalArgumentException) { null }
        if (bytes == null || bytes.isEmpty()) throw Erro(400, "Imagem em base64 inválida")
        val nome = "${imagens.size + 1}.${if (m.groupValues[1] == "jpeg") "jpg" else m.groupValues[1]}"
        imagens[nome] = bytes
        return "/fotos/$nome"
    }

    private fun tratar(p: Pedido): Resposta? = when {
        p.e("GET", "api", "saude") -> json(obj("ok" to true, "agora" to agora()))
        p.e("POST", "api", "cadastro") -> cadastro(p)
        p.e("POST", "api", "login") -> login(p)
        p.e("POST", "api", "perfis", "*", "sincronizar") -> sincronizar(p, dono(p))
        p.e("GET", "api", "perfis", "*", "estado") -> json(estado(dono(p)))
        p.e("GET", "api", "carimbos-livro") -> json(JSONArray(conta(p).livro.values))
        p.e("POST", "api", "carimbos-livro") -> guardarCarimbos(p, conta(p))
        p.e("DELETE", "api", "carimbos-livro", "*") -> { conta(p).livro.remove(p[2]); ok() }
        p.e("GET", "api", "avaliacoes", "resumo") -> json(JSONObject().apply {
            avaliacoes.groupBy { it.getString("lugar") }.forEach { (l, a) ->
                put(l, obj("media" to media(a.map { it.getInt("nota") }), "total" to a.size)) }
        })
        p.e("GET", "api", "avaliacoes") -> avaliacoesDe(p)
        p.e("POST", "api", "avaliacoes") -> avaliar(p, conta(p))
        p.e("GET", "api", "comercios") -> json(JSONArray(comercios.values
            .filter { p.q("provincia").isEmpty() || it.getString("provincia") == p.q("provincia") }.map { publico(it) }))
        p.e("GET", "api", "comercios", "meus") -> conta(p).let { c ->
            json(JSONArray(comercios.values.filter { it.getString("dono") == c.id }
                .map { publico(it).put("assinatura", assinaturaDe(it.getString("id")) ?: JSONObject.NULL) }))
        }
        p.e("POST", "api", "comercios") -> cadastrarComercio(p, conta(p))
        p.e("GET", "api", "planos") -> json(obj("planos" to JSONArray(PLANOS)))
        p.e("POST", "api", "assinaturas") -> assinar(p, conta(p))
        p.e("POST", "api", "assinaturas", "*", "cancelar") -> assinaturaDoDono(p).let { it.put("estado", "cancelada"); ok() }
        p.e("POST", "api", "assinaturas", "*", "renovacao") -> assinaturaDoDono(p).let {
            if (p.corpo.opt("ligada") !is Boolean) throw Erro(400, "ligada deve ser true ou false")
            it.put("renovacao", p.corpo.getBoolean("ligada"))
            json(obj("ok" to true, "renovacao" to it.getBoolean("renovacao")))
        }
        p.e("POST", "api", "patrocinios") -> {
            if (p.txt("nome").isEmpty() || p.txt("contato").isEmpty()) throw Erro(400, "Nome e contato são obrigatórios")
            patrocinios.add(obj("nome" to p.txt("nome"), "empresa" to p.txt("empresa"), "contato" to p.txt("contato"),
                "mensagem" to p.txt("mensagem"), "em" to agora()))
            ok(201)
        }
        p.e("GET", "api", "paises") -> json(obj("paises" to JSONArray(PAISES.map { (codigo, nomes, bandeira) ->
            obj("codigo" to codigo, "nomes" to JSONObject(nomes), "bandeira" to bandeira,
                "disponivel" to arquivosPacote(codigo).isNotEmpty())
        })))
        p.e("GET", "api", "paises", "*") -> arquivosPacote(p[2]).let { fs ->
            if (fs.isEmpty()) throw Erro(404, "País sem pacote: ${p[2]}")
            json(obj("versao" to versao(fs), "arquivos" to JSONArray(fs.map { obj("nome" to it.name, "bytes" to it.length()) })))
        }
        p.e("GET", "api", "paises", "*", "cidades", "*") -> {
            val f = File(File(pacotes, seguro(p[2])), "cidade-${seguro(p[4])}.json")
            if (!f.isFile) throw Erro(404, "Cidade sem pacote: ${p[4]}")
            json(obj("arquivo" to f.name, "bytes" to f.length(), "versao" to versao(listOf(f))))
        }
        p.e("GET", "pacotes", "*", "*") -> {
            val nome = seguro(p[2])
            val f = arquivosPacote(p[1]).firstOrNull { it.name == nome } ?: File(File(pacotes, seguro(p[1])), nome)
            if (!f.isFile) throw Erro(404, "Arquivo não encontrado: $nome")
            Resposta(200, f.readBytes(), if (nome.endsWith(".json")) "application/json; charset=utf-8" else "application/octet-stream")
        }
        p.e("GET", "fotos", "*") -> imagens[p[1]]?.let { Resposta(200, it, if (p[1].endsWith(".png")) "image/png" else "image/jpeg") }
            ?: throw Erro(404, "Foto não encontrada")
        p.e("GET", "api", "versao") -> json(obj("versionCode" to 2, "versionName" to "1.1",
            "notas" to "Correções e melhorias no mapa offline.", "bytes" to apk.size))
        p.e("GET", "apk", "atual.apk") -> Resposta(200, apk, "application/vnd.android.package-archive")
        else -> comunidade.tratar(p) ?: mapa.tratar(p)
    }

    // --- accounts ---

    private fun hash(senha: String) = MessageDigest.getInstance("SHA-256").digest(senha.toByteArray()).hex()

    private fun sessao(c: Conta, status: Int): Resposta {
        val t = aleatorioHex(24)
        tokens[t] = c
        return json(obj("perfil" to c.perfil(), "token" to t), status)
    }

    private fun cadastro(p: Pedido): Resposta {
        val nome = p.txt("nome"); val email = p.txt("email").lowercase(); val senha = p.corpo.optString("senha")
        if (nome.isEmpty() || email.isEmpty() || senha.isEmpty()) throw Erro(400, "Nome, e-mail e senha são obrigatórios")
        if (!email.contains('@')) throw Erro(400, "E-mail inválido")
        if (contas.values.any { it.email == email }) throw Erro(409, "Este e-mail já tem conta")
        val numero = contas.size + 1
        val c = Conta("p$numero-${aleatorioHex(3)}", numero, nome, email, hash(senha))
        contas[c.id] = c
        return sessao(c, 201)
    }

    private fun login(p: Pedido): Resposta {
        val email = p.txt("email").lowercase()
        val c = contas.values.firstOrNull { it.email == email && it.senha == hash(p.corpo.optString("senha")) }
            ?: throw Erro(401, "E-mail ou senha incorretos")
        return sessao(c, 200)
    }

    /** The session's account, which must be the profile {id} of the path. */
    private fun dono(p: Pedido) = conta(p).also { if (it.id != p[2]) throw Erro(403, "Esta sessão não é deste perfil") }

    // --- check-ins and Book stamps ---

    private fun estado(c: Conta) = JSONObject().apply {
        for ((tipo, lista) in LISTAS) put(lista, JSONArray(c.checkins.filter { it.getString("tipo") == tipo }))
    }

    private fun sincronizar(p: Pedido, c: Conta): Resposta {
        val resultado = JSONArray()
        val checkins = p.corpo.optJSONArray("checkins") ?: JSONArray()
        for (i in 0 until checkins.length()) {
            val k = checkins.getJSONObject(i)
            val uuid = k.optString("uuid"); val tipo = k.optString("tipo"); val alvo = k.optString("alvo")
            val r = obj("uuid" to uuid)
            fun rejeitar(motivo: String) = r.put("status", "rejeitado").put("motivo", motivo)
            when {
                uuid.isEmpty() -> rejeitar("check-in sem uuid")
                !c.uuids.add(uuid) -> r.put("status", "ja_recebido")
                tipo !in LISTAS -> rejeitar("tipo desconhecido: $tipo")
                alvo.isEmpty() -> rejeitar("check-in sem alvo")
                c.checkins.any { it.getString("tipo") == tipo && it.getString("alvo") == alvo } -> r.put("status", "ja_carimbado")
                else -> {
                    c.checkins.add(obj("uuid" to uuid, "tipo" to tipo, "alvo" to alvo,
                        "feitoEm" to (k.opt("feitoEm")?.takeIf { it != JSONObject.NULL }?.toString() ?: agora()),
                        "teste" to k.optBoolean("teste")))
                    r.put("status", "aceito")
                }
            }
            resultado.put(r)
        }
        p.corpo.optJSONArray("rotasSalvas")?.let { rs -> for (i in 0 until rs.length()) c.rotas.put(rs.get(i)) }
        return json(estado(c).put("resultado", resultado))
    }

    private fun guardarCarimbos(p: Pedido, c: Conta): Resposta {
        val lista = p.corpo.optJSONArray("carimbos") ?: throw Erro(400, "Falta a lista carimbos")
        val novos = (0 until lista.length()).map { lista.getJSONObject(it) }
        if (novos.any { it.optString("chave").isEmpty() }) throw Erro(400, "Cada carimbo precisa de chave")
        novos.forEach { c.livro[it.getString("chave")] = it }
        return json(obj("ok" to true, "total" to c.livro.size))
    }

    // --- reviews ---

    private fun avaliacoesDe(p: Pedido): Resposta {
        val lugar = p.q("lugar").ifEmpty { throw Erro(400, "Falta o lugar") }
        val doLugar = avaliacoes.filter { it.getString("lugar") == lugar }.asReversed()
        return json(obj("media" to media(doLugar.map { it.getInt("nota") }), "total" to doLugar.size,
            "avaliacoes" to JSONArray(doLugar.map { JSONObject(it, arrayOf("nota", "texto", "nome", "em")) })))
    }

    private fun avaliar(p: Pedido, c: Conta): Resposta {
        val lugar = p.txt("lugar").ifEmpty { throw Erro(400, "Falta o lugar") }
        avaliacoes.add(obj("lugar" to lugar, "nota" to p.nota(), "texto" to p.txt("texto"), "nome" to c.nome, "em" to agora()))
        return ok(201)
    }

    // --- businesses and subscriptions ---

    private fun cadastrarComercio(p: Pedido, c: Conta): Resposta {
        for ((campo, rotulo) in listOf("nome" to "O nome", "provincia" to "A província", "tipo" to "O tipo"))
            if (p.txt(campo).isEmpty()) throw Erro(400, "$rotulo é obrigatório")
        fun coord(k: String) = if (p.txt(k).isEmpty()) null
            else p.txt(k).replace(',', '.').toDoubleOrNull() ?: throw Erro(400, "Coordenada inválida: $k")
        val id = "com${comercios.size + 1}"
        val o = obj("id" to id, "dono" to c.id, "lat" to coord("lat"), "lng" to coord("lng"))
        for (k in CAMPOS_COMERCIO) o.put(k, p.txt(k))
        val fotos = p.corpo.optJSONArray("fotos") ?: JSONArray()
        o.put("fotos", JSONArray((0 until fotos.length()).map { guardarImagem(fotos.getString(it)) }))
        comercios[id] = o
        return json(obj("id" to id), 201)
    }

    private fun publico(o: JSONObject) = JSONObject(o.toString()).apply { remove("dono") }

    private fun assinaturaDe(comercio: String) = assinaturas.values.lastOrNull {
        it.getString("comercio") == comercio && it.getString("estado") != "cancelada"
    }?.let { a -> obj("id" to a["id"], "plano" to a["plano"], "estado" to a["estado"], "renovacao" to a["renovacao"]) }

    private fun assinar(p: Pedido, c: Conta): Resposta {
        val com = comercios[p.txt("comercio")] ?: throw Erro(404, "Negócio não encontrado")
        if (com.getString("dono") != c.id) throw Erro(403, "Este negócio não é da sua conta")
        val plano = PLANOS.firstOrNull { it.getString("id") == p.txt("plano") } ?: throw Erro(400, "Plano desconhecido: ${p.txt("plano")}")
        val a = obj("id" to "as${assinaturas.size + 1}", "comercio" to com.getString("id"), "plano" to plano.getString("id"),
            "estado" to "aguarda pagamento", "renovacao" to true)
        assinaturas[a.getString("id")] = a
        return json(JSONObject(a.toString()), 201)
    }

    /** The subscription {id} of the path, which must be of a business of the session's account. */
    private fun assinaturaDoDono(p: Pedido): JSONObject {
        val c = conta(p)
        val a = assinaturas[p[2]] ?: throw Erro(404, "Assinatura não encontrada")
        if (comercios[a.getString("comercio")]?.getString("dono") != c.id) throw Erro(403, "Esta assinatura não é da sua conta")
        return a
    }

    // --- country packages ---

    private fun seguro(nome: String) = nome.also {
        if (it.isEmpty() || it.contains('/') || it.contains('\\') || it.contains("..")) throw Erro(404, "Nome inválido")
    }

    /** The package files of a country: AO from the app's assets, the others from pacotes/<pais>. */
    private fun arquivosPacote(pais: String): List<File> {
        val pasta = if (pais == "AO") assets else File(pacotes, seguro(pais))
        return ARQUIVOS_PACOTE.map { File(pasta, it) }.filter { it.isFile }
    }

    /** First 12 hex digits of SHA-1 over the files' names and contents, read now. */
    private fun versao(fs: List<File>) = MessageDigest.getInstance("SHA-1").run {
        fs.forEach { update(it.name.toByteArray()); update(0); update(it.readBytes()) }
        digest().hex().take(12)
    }

    companion object {
        val LISTAS = mapOf("parada" to "paradas", "ponto" to "pontos", "estacao" to "estacoes")
        val ARQUIVOS_PACOTE = listOf("dados.json", "provincias.json", "lugares.json", "pais.json")
        val CAMPOS_COMERCIO = listOf("provincia", "tipo", "nome", "descricao", "localidade", "telefone", "site", "horario")
        val PLANOS = listOf(obj("id" to "mensal", "nome" to "Mensal", "preco" to 5000, "dias" to 30),
            obj("id" to "anual", "nome" to "Anual", "preco" to 50000, "dias" to 365))
        /** Countries offered; "disponivel" is whether their package files exist. */
        val PAISES = listOf(
            Triple("AO", mapOf("pt" to "Angola", "en" to "Angola", "fr" to "Angola", "es" to "Angola"), "🇦🇴"),
            Triple("PT", mapOf("pt" to "Portugal", "en" to "Portugal", "fr" to "Portugal", "es" to "Portugal"), "🇵🇹"),
            Triple("MZ", mapOf("pt" to "Moçambique", "en" to "Mozambique", "fr" to "Mozambique", "es" to "Mozambique"), "🇲🇿"),
        )
    }
}

fun main(args: Array<String>) {
    val s = Servidor().iniciar(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Servidor de teste em ${s.url}")
    Thread.currentThread().join()
}
