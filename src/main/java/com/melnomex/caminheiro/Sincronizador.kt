/*
 * Wraps every HTTP call the app makes to its server and turns each reply into a simple result for
 * the caller: a JSON value, raw text, a flag, or a pair of data and error message. All calls go
 * through chamarTexto, which uses the server address and session token stored in banco; chamar
 * adds JSON object parsing on top. Public methods catch their own failures, so none of them throw.
 * Depending on the method, a failure comes back as null, false, an error string or a failed
 * Result. sincronizar and baixarCarimbos run CarimbosLivro.sincronizar before their own work, then
 * push or pull check-ins keyed by uuid and update their local state in banco.
 */
package com.melnomex.caminheiro

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronização com o servidor. O check-in funciona sem internet;
 * sincronizar é opcional e, quando roda, leva os check-ins acumulados offline.
 *
 * Usa HttpURLConnection (sem dependências). A base do servidor é configurável.
 */
class Sincronizador(private val banco: Banco) {

    /**
     * Endereço-padrão do servidor, usado quando o app não tem outro
     * configurado.
     */
    companion object {
        const val PADRAO = "https://api.servidor.example"
    }

    /** Endereço atual: o que foi configurado no app, ou o padrão acima. */
    val base: String
        get() = banco.config("servidor", PADRAO).trimEnd('/')

    /**
     * Sends one request and returns the HTTP status with the body as text, reading the body
     * whatever the status. Connect and read timeouts are 5 s and 20 s. Network and I/O exceptions
     * are not caught here; each public caller catches them. The address is base plus caminho, and
     * base has its trailing slashes trimmed, so caminho must start with "/".
     */
    private fun chamarTexto(metodo: String, caminho: String, corpo: JSONObject? = null): Pair<Int, String> {
        val conn = (URL(base + caminho).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 5000
            readTimeout = 20000
            // Sessão: quando o perfil tem um token, as chamadas saem autenticadas.
            banco.perfil()?.token?.let { setRequestProperty("Authorization", "Bearer $it") }
            // doOutput must be set before outputStream is opened, or the body cannot be written.
            // Bodies are written with the platform default charset of toByteArray, which is UTF-8
            // on Android.
            if (corpo != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(corpo.toString().toByteArray()) }
            }
        }
        // Reading responseCode is the point where the request is actually sent and the status is
        // read.
        val code = conn.responseCode
        // Statuses of 400 and up have their body on errorStream, because inputStream throws for
        // them. That body usually carries the server's "erro" message.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        // errorStream can be null when the reply has no body. Falling back to "{}" keeps parsing
        // working, so optString("erro", …) then yields the generic "Erro <code>" text.
        val resposta = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: "{}"
        conn.disconnect()
        return code to resposta
    }

    /**
     * Same request as chamarTexto, but it requires the body to be a JSON object. An array, HTML or
     * empty body throws JSONException, which the public callers treat like any other failure.
     */
    private fun chamar(metodo: String, caminho: String, corpo: JSONObject? = null): Pair<Int, JSONObject> {
        val (code, resposta) = chamarTexto(metodo, caminho, corpo)
        return code to JSONObject(resposta)
    }

    /** Monta o Perfil a partir da resposta de login/cadastro (que traz o token da sessão). */
    private fun perfilDe(dados: JSONObject): Perfil {
        // Needs a "perfil" object with id, numero, nome and email, or it throws. A missing or
        // empty "token" becomes null, and sincronizar later treats a null token as a profile that
        // must log in again.
        val p = dados.getJSONObject("perfil")
        return Perfil(
            id = p.getString("id"),
            numero = p.getInt("numero"),
            nome = p.getString("nome"),
            email = p.getString("email"),
            token = dados.optString("token").ifEmpty { null }
        )
    }

    /** Envia a fila de carimbos do Livro: primeiro os carimbos guardados,
     *  depois as remoções. Devolve true só se o servidor aceitou tudo. */
    fun enviarCarimbosLivro(fila: JSONArray): Boolean = runCatching {
        // Splits the queue into saves and deletions. Saves are sent in one batch first, then each
        // deletion is sent separately. The order between a save and a deletion in the queue is not
        // kept. For example, [save A, delete k1, save B] becomes one POST with [A, B] followed by
        // DELETE k1.
        val lista = JSONArray()
        val apagar = mutableListOf<String>()
        for (i in 0 until fila.length()) {
            val op = fila.getJSONObject(i)
            // Entries with any op other than "apagar", including a missing op, are treated as
            // saves and must carry the object under "c".
            if (op.optString("op") == "apagar") apagar.add(op.getString("chave"))
            else lista.put(op.getJSONObject("c"))
        }
        if (lista.length() > 0) {
            val (code, _) = chamar("POST", "/api/carimbos-livro",
                JSONObject().put("carimbos", lista))
            // Stops at the first status other than 200 and returns false, so deletions are not
            // attempted after a failed batch.
            if (code != 200) return@runCatching false
        }
        for (chave in apagar) {
            // The key is URL-encoded because it becomes a path segment. Each deletion needs its
            // own 200 to continue.
            val (code, _) = chamar("DELETE",
                "/api/carimbos-livro/${URLEncoder.encode(chave, "UTF-8")}", null)
            if (code != 200) return@runCatching false
        }
        true
    }.getOrDefault(false)

    /** Baixa os carimbos da nuvem para a fusão com o aparelho. */
    fun baixarCarimbosLivro(): String? = runCatching {
        // Returns the raw body so the caller can do the merge. Any non-200 status or exception
        // gives null.
        val (code, resposta) = chamarTexto("GET", "/api/carimbos-livro")
        if (code == 200) resposta else null
    }.getOrNull()

    /**
     * Baixa os carimbos recebidos em outros aparelhos e importa os que ainda
     * não constam (a ponte entre aparelhos, via conta).
     */
    fun baixarCarimbos(): Result<Unit> = runCatching {
        // Primeiro sincroniza os carimbos do Livro.
        CarimbosLivro.sincronizar(banco, this)
        // With no local profile, or with a status other than 200, the call ends quietly as a
        // success without importing anything.
        val perfil = banco.perfil() ?: return@runCatching
        val (code, resposta) = chamar("GET", "/api/perfis/${perfil.id}/estado")
        if (code != 200) return@runCatching
        // All three lists must be present in the reply. A missing one throws, and the Result fails
        // after the earlier lists have already been imported.
        for (listaKey in listOf("paradas", "pontos", "estacoes")) {
            val arr = resposta.getJSONArray(listaKey)
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // Each entry must have uuid, tipo, alvo and feitoEm. teste defaults to false when
                // absent. What happens to a uuid that is already stored is decided by
                // banco.importarCheckin.
                banco.importarCheckin(
                    c.getString("uuid"), c.getString("tipo"), c.getString("alvo"),
                    c.getString("feitoEm"), c.optBoolean("teste")
                )
            }
        }
    }

    /** As avaliações da comunidade sobre um lugar. */
    fun avaliacoes(lugar: String): JSONObject? = runCatching {
        // The place name is URL-encoded into the query string. Returns the parsed object on 200,
        // otherwise null.
        val (code, resposta) = chamar("GET", "/api/avaliacoes?lugar=" + URLEncoder.encode(lugar, "UTF-8"))
        if (code == 200) resposta else null
    }.getOrNull()

    /** Publica uma nota e um comentário sobre um lugar. */
    fun avaliar(lugar: String, nota: Int, texto: String): String? =
        try {
            val (code, r) = chamar("POST", "/api/avaliacoes",
                JSONObject().put("lugar", lugar).put("nota", nota).put("texto", texto))
            // null means success (201). Otherwise the server's "erro" is returned, or "Erro
            // <code>" when the server sent none.
            if (code == 201) null else r.optString("erro", "Erro $code")
        } catch (e: Exception) {
            "Sem conexão com o servidor. Para comentar é preciso internet."
        }

    // Negócios colaboradores: o catálogo (por província) e o cadastro.
    fun comercios(provincia: String): JSONArray? = runCatching {
        // Uses chamarTexto because this endpoint answers with a JSON array, which chamar could not
        // parse as an object.
        val (code, resposta) = chamarTexto("GET", "/api/comercios?provincia=" + URLEncoder.encode(provincia, "UTF-8"))
        if (code == 200) JSONArray(resposta) else null
    }.getOrNull()

    /** Os negócios cadastrados pela conta da sessão. */
    fun meusComercios(): JSONArray? = runCatching {
        // Sent with the session token when there is one, so the server can tell which account is
        // asking. A JSON array is expected, as in comercios.
        val (code, resposta) = chamarTexto("GET", "/api/comercios/meus")
        if (code == 200) JSONArray(resposta) else null
    }.getOrNull()

    /** (id, erro): devolve o id do negócio cadastrado ou a mensagem de erro. */
    fun cadastrarComercio(j: JSONObject): Pair<String?, String?> = try {
        val (code, resposta) = chamar("POST", "/api/comercios", j)
        // Exactly one side of the pair is non-null. Any exception in this block, including a
        // missing "id", falls into the no-connection message.
        if (code == 201) resposta.getString("id") to null
        else null to resposta.optString("erro", "Erro $code")
    } catch (e: Exception) {
        null to "Sem conexão com o servidor. Para cadastrar um negócio é preciso internet."
    }

    // --- Planos de divulgação ---

    /** O catálogo de planos. */
    fun planos(): JSONObject? = runCatching {
        // Returns the whole catalogue object on 200, otherwise null.
        val (code, r) = chamar("GET", "/api/planos")
        if (code == 200) r else null
    }.getOrNull()

    /** Assina um plano para um negócio. (resposta, erro). */
    fun assinar(comercio: String, plano: String): Pair<JSONObject?, String?> = try {
        // On 201 the server's reply object is returned as the first element. Otherwise the server
        // error text is returned as the second.
        val (code, r) = chamar("POST", "/api/assinaturas",
            JSONObject().put("comercio", comercio).put("plano", plano))
        if (code == 201) r to null else null to r.optString("erro", "Erro $code")
    } catch (e: Exception) { null to "Sem conexão com o servidor." }

    /** Cancela uma assinatura. (mensagem de erro). */
    fun cancelarAssinatura(id: String): String? = try {
        // Sends an empty JSON object as the body so the POST carries a JSON content type. Only
        // status 200 counts as success.
        val (code, r) = chamar("POST", "/api/assinaturas/$id/cancelar", JSONObject())
        if (code == 200) null else r.optString("erro", "Erro $code")
    } catch (e: Exception) { "Sem conexão com o servidor." }

    /** Liga ou desliga a renovação automática de uma assinatura. */
    fun renovacao(id: String, ligada: Boolean): String? = try {
        // Only status 200 counts as success, as with cancelarAssinatura. A failure returns the
        // server's "erro" text or the generic code text.
        val (code, r) = chamar("POST", "/api/assinaturas/$id/renovacao",
            JSONObject().put("ligada", ligada))
        if (code == 200) null else r.optString("erro", "Erro $code")
    } catch (e: Exception) { "Sem conexão com o servidor." }

    /** Pede um patrocínio. (mensagem de erro). */
    fun patrocinio(j: JSONObject): String? = try {
        // The caller's object is sent unchanged. Only 201 counts as success.
        val (code, r) = chamar("POST", "/api/patrocinios", j)
        if (code == 201) null else r.optString("erro", "Erro $code")
    } catch (e: Exception) { "Sem conexão com o servidor." }

    // --- Comunidade básica: fotos, dicas, mural, notas e prestadores ---

    /** Mensagem de erro do servidor, ou o código HTTP. */
    private fun erroDe(code: Int, r: JSONObject) = r.optString("erro", "Erro $code")

    /** Resumo das fotos, em texto puro. */
    fun fotosTexto(): String? = runCatching {
        // Text variants like this one hand the raw body to the caller, which parses it itself.
        // Each returns null on any status other than 200 or on any failure.
        val (code, r) = chamarTexto("GET", "/api/fotos/resumo")
        if (code == 200) r else null
    }.getOrNull()

    /** Fotos de UM lugar, em texto puro. */
    fun fotosLugarTexto(lugar: String): String? = runCatching {
        // The place identifier is URL-encoded into the query.
        val (code, r) = chamarTexto("GET", "/api/fotos?lugar=" + URLEncoder.encode(lugar, "UTF-8"))
        if (code == 200) r else null
    }.getOrNull()

    /** Avaliações de um lugar, em texto puro. */
    fun avaliacoesTexto(lugar: String): String? = runCatching {
        // Same endpoint as avaliacoes, but the body is returned unparsed.
        val (code, r) = chamarTexto("GET", "/api/avaliacoes?lugar=" + URLEncoder.encode(lugar, "UTF-8"))
        if (code == 200) r else null
    }.getOrNull()

    /** Envia uma foto do lugar. (ok, mensagem). */
    fun enviarFotoLugar(lugar: String, nome: String, imagem: String): Pair<Boolean, String> = try {
        // imagem is a string sent as a JSON field. On 201 the first element is true and the second
        // is the server's "aviso" or a default text. Otherwise the first is false and the second
        // is the error text.
        val (code, r) = chamar("POST", "/api/fotos",
            JSONObject().put("lugar", lugar).put("nome", nome).put("imagem", imagem))
        if (code == 201) true to r.optString("aviso", "Recebida.") else false to erroDe(code, r)
    } catch (e: Exception) { false to "Sem conexão com o servidor. Tente de novo com internet." }

    /** Baixa um arquivo de imagem do servidor. */
    fun imagem(caminho: String): ByteArray? = runCatching {
        // Opens its own connection instead of using chamarTexto, so no Authorization header is
        // sent. Only status 200 yields bytes.
        val c = (java.net.URL(base + caminho).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 20000
        }
        val bytes = if (c.responseCode == 200) c.inputStream.readBytes() else null
        c.disconnect()
        bytes
    }.getOrNull()

    /** Identificador do aparelho, criado e guardado na primeira vez. */
    private fun aparelho(): String =
        banco.config("aparelho", "").ifEmpty {
            // Created only when the stored value is empty, then saved, so later calls return the
            // same identifier.
            java.util.UUID.randomUUID().toString().also { banco.setConfig("aparelho", it) }
        }

    /** Relatos dos lugares pedidos, em texto puro. */
    fun relatosTexto(lugares: String): String? = runCatching {
        // The list of places is sent as a single URL-encoded query value.
        val (code, r) = chamarTexto("GET", "/api/relatos?lugares=" + URLEncoder.encode(lugares, "UTF-8"))
        if (code == 200) r else null
    }.getOrNull()

    /** Envia "relatar". (json com ok e erro.) */
    fun relatar(lugar: String, tipo: String): String = try {
        // Always returns a JSON string. On 201 it is the server body as received. Otherwise it is
        // {"ok":false,"erro":…}. chamarTexto is used so an error body that is not JSON does not
        // throw.
        val (code, r) = chamarTexto("POST", "/api/relatos",
            JSONObject().put("lugar", lugar).put("tipo", tipo).put("aparelho", aparelho()))
        // The server's "erro" is used only if the body parses and the field is non-empty.
        // Otherwise the generic text is used.
        if (code == 201) r else JSONObject().put("ok", false)
            .put("erro", runCatching { JSONObject(r).optString("erro") }.getOrNull()?.ifEmpty { null } ?: "Não foi possível enviar.").toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("erro", "Para enviar precisa de internet.").toString()
    }

    /** Mural de dicas da cidade (texto puro). */
    fun dicasTexto(cidade: String, tema: String, lugares: String): String? = runCatching {
        // Each parameter is URL-encoded separately. tema is sent as "cat".
        val (code, r) = chamarTexto("GET", "/api/dicas?cidade=" + URLEncoder.encode(cidade, "UTF-8")
            + "&cat=" + URLEncoder.encode(tema, "UTF-8")
            + "&lugares=" + URLEncoder.encode(lugares, "UTF-8"))
        if (code == 200) r else null
    }.getOrNull()

    /** Publica uma dica. j: {cat, texto, lugar?, lugarNome?} (json ok/erro). */
    fun darDica(cidade: String, j: JSONObject): String = try {
        // Only cat and texto are copied from j. Other fields in j are dropped.
        val b = JSONObject().put("cidade", cidade).put("cat", j.optString("cat"))
            .put("texto", j.optString("texto"))
        // lugar and lugarNome are sent only when lugar is non-empty, so a tip without a place
        // carries neither field.
        if (j.optString("lugar").isNotEmpty())
            b.put("lugar", j.optString("lugar")).put("lugarNome", j.optString("lugarNome"))
        val (code, r) = chamarTexto("POST", "/api/dicas", b)
        // Builds the same ok/erro JSON string as relatar when the status is not 201.
        if (code == 201) r else JSONObject().put("ok", false)
            .put("erro", runCatching { JSONObject(r).optString("erro") }.getOrNull()?.ifEmpty { null } ?: "Não foi possível enviar.").toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("erro", "Para enviar precisa de internet.").toString()
    }

    /** Banheiros que a galera marcou (crowdsourced), texto puro. */
    fun banheirosTexto(): String? = runCatching {
        // Returns the raw body on 200, otherwise null.
        val (code, r) = chamarTexto("GET", "/api/banheiros")
        if (code == 200) r else null
    }.getOrNull()

    /** Envia um banheiro marcado. (ok, mensagem do servidor). */
    fun marcarBanheiro(lat: Double, lng: Double, gratis: String, nota: String): Pair<Boolean, String> = try {
        // Coordinates and both text fields go in the JSON body. The success and failure shape is
        // the same as enviarFotoLugar.
        val (code, r) = chamar("POST", "/api/banheiros",
            JSONObject().put("lat", lat).put("lng", lng).put("gratis", gratis).put("nota", nota))
        if (code == 201) true to r.optString("aviso", "Recebido.") else false to erroDe(code, r)
    } catch (e: Exception) { false to "Sem conexão com o servidor. Tente de novo com internet." }

    /** Resumo de notas por lugar (texto puro). */
    fun notasTexto(): String? = runCatching {
        // Returns the raw summary body on 200, otherwise null.
        val (code, r) = chamarTexto("GET", "/api/avaliacoes/resumo")
        if (code == 200) r else null
    }.getOrNull()

    /** Prestadores de uma cidade (texto puro). */
    fun prestadoresTexto(cidade: String): String? = runCatching {
        // The city is URL-encoded into the query. Returns the raw body on 200, otherwise null.
        val (code, r) = chamarTexto("GET", "/api/prestadores?cidade=" + URLEncoder.encode(cidade, "UTF-8"))
        if (code == 200) r else null
    }.getOrNull()

    /** Os dados de um prestador. */
    fun prestador(id: String): JSONObject? = runCatching {
        // The id is placed directly into the path. Returns the object on 200, otherwise null.
        val (code, r) = chamar("GET", "/api/prestadores/$id")
        if (code == 200) r else null
    }.getOrNull()

    /** Os prestadores da conta. */
    fun meusPrestadores(): JSONArray? = runCatching {
        // The reply is an object, and only its "prestadores" array is returned. A 200 reply
        // without that array gives null.
        val (code, r) = chamar("GET", "/api/prestadores/meus")
        if (code == 200) r.getJSONArray("prestadores") else null
    }.getOrNull()

    /** Cadastra prestador/serviço. (prestador, erro). */
    fun cadastrarPrestador(j: JSONObject): Pair<JSONObject?, String?> = try {
        // The created provider object is returned on 201. The error text is returned otherwise.
        val (code, r) = chamar("POST", "/api/prestadores", j)
        if (code == 201) r to null else null to erroDe(code, r)
    } catch (e: Exception) { null to "Sem conexão com o servidor." }

    /** Gera o código de confirmação de um serviço. (resposta, erro). */
    fun gerarCodigoServico(id: String): Pair<JSONObject?, String?> = try {
        // An empty JSON body is sent. The code itself comes back inside the reply object on 201.
        val (code, r) = chamar("POST", "/api/prestadores/$id/codigo", JSONObject())
        if (code == 201) r to null else null to erroDe(code, r)
    } catch (e: Exception) { null to "Sem conexão com o servidor." }

    /** Confirma o serviço com o código. */
    fun confirmarServico(codigo: String): Pair<JSONObject?, String?> = try {
        // This is the only provider call that expects 200 rather than 201 for success, apart from
        // responderPrestador.
        val (code, r) = chamar("POST", "/api/servicos/confirmar", JSONObject().put("codigo", codigo))
        if (code == 200) r to null else null to erroDe(code, r)
    } catch (e: Exception) { null to "Sem conexão com o servidor." }

    /** Avalia um prestador pelo serviço confirmado. (mensagem de erro). */
    fun avaliarPrestador(id: String, servico: String, nota: Int, texto: String): String? = try {
        // servico identifies the confirmed service being rated. Success is 201.
        val (code, r) = chamar("POST", "/api/prestadores/$id/avaliar",
            JSONObject().put("servico", servico).put("nota", nota).put("texto", texto))
        if (code == 201) null else erroDe(code, r)
    } catch (e: Exception) { "Sem conexão com o servidor." }

    /** Resposta do prestador a uma avaliação. */
    fun responderPrestador(id: String, avaliacao: Int, texto: String): String? = try {
        // avaliacao is the numeric id of the review being answered. Success is 200.
        val (code, r) = chamar("POST", "/api/prestadores/$id/responder",
            JSONObject().put("avaliacao", avaliacao).put("texto", texto))
        if (code == 200) null else erroDe(code, r)
    } catch (e: Exception) { "Sem conexão com o servidor." }

    /** Denuncia um prestador. */
    fun denunciarPrestador(id: String, texto: String): String? = try {
        // Success is 201. Otherwise the server error or generic code text is returned.
        val (code, r) = chamar("POST", "/api/prestadores/$id/denunciar",
            JSONObject().put("texto", texto))
        if (code == 201) null else erroDe(code, r)
    } catch (e: Exception) { "Sem conexão com o servidor." }

    /** Diz se o servidor responde. */
    fun servidorOnline(): Boolean = runCatching {
        // Any status other than 200, a body that is not a JSON object, or an exception all give
        // false.
        val (code, _) = chamar("GET", "/api/saude")
        code == 200
    }.getOrDefault(false)

    /** Entra numa conta. Devolve (perfil, mensagemDeErro). */
    fun entrar(email: String, senha: String): Pair<Perfil?, String?> = try {
        // On 200 the profile, including its session token, is built from the reply. The caller is
        // left to store it.
        val (code, dados) = chamar("POST", "/api/login", JSONObject().put("email", email).put("senha", senha))
        // A 200 reply without a valid "perfil" throws inside perfilDe and ends in the
        // no-connection message.
        if (code == 200) perfilDe(dados) to null else null to dados.optString("erro", "Erro $code")
    } catch (e: Exception) {
        null to "Sem conexão com o servidor. Para entrar é preciso internet."
    }

    /** Cria uma conta. Devolve (perfil, mensagemDeErro). */
    fun cadastrar(dados: JSONObject): Pair<Perfil?, String?> = try {
        // Same as entrar, but account creation succeeds with 201.
        val (code, resp) = chamar("POST", "/api/cadastro", dados)
        if (code == 201) perfilDe(resp) to null else null to resp.optString("erro", "Erro $code")
    } catch (e: Exception) {
        null to "Sem conexão com o servidor. Para cadastrar é preciso internet."
    }

    /**
     * Returns ResultadoSync whose four numbers are, in order: check-ins sent, accepted, already
     * received, and server state entries. The fifth field is a message, or null when nothing was
     * refused.
     */
    fun sincronizar(): ResultadoSync {
        // Os carimbos do Livro vão junto a cada sincronização; uma falha aqui
        // não impede o resto.
        runCatching { CarimbosLivro.sincronizar(banco, this) }
        // Every failure after this point returns a result instead of throwing.
        try {
            // Both checks run before anything is sent, so without a profile or a token nothing
            // local changes.
            val perfil = banco.perfil()
                ?: return ResultadoSync(0, 0, 0, 0, "Entre na sua conta para sincronizar")
            // Sem token de sessão é preciso entrar de novo na conta.
            if (perfil.token == null) {
                return ResultadoSync(
                    0, 0, 0, 0,
                    "Entre de novo na sua conta para sincronizar " +
                        "(a versão nova pede uma sessão).")
            }

            // Only check-ins not yet marked as synced are sent. Each is identified by uuid so the
            // server can recognize repeats.
            val aSincronizar = banco.checkins().filter { !it.sincronizado }
            // Missing coordinates are sent as JSONObject.NULL. In org.json, put with a plain null
            // removes the key, so this keeps lat and lng present as null.
            val body = JSONObject().put("checkins", JSONArray(aSincronizar.map {
                JSONObject().put("uuid", it.uuid).put("tipo", it.tipo).put("alvo", it.alvo)
                    .put("teste", it.teste).put("lat", it.lat ?: JSONObject.NULL)
                    .put("lng", it.lng ?: JSONObject.NULL).put("feitoEm", it.feitoEm)
            }))
            // Unsynced saved routes go in the same request, under "rotasSalvas".
            val rotas = banco.rotasSalvas().filter { !it.sincronizado }
            body.put("rotasSalvas", JSONArray(rotas.map {
                JSONObject().put("caminho", it.caminho).put("origem", it.origem).put("criadoEm", it.criadoEm)
            }))
            val (code, r) = chamar("POST", "/api/perfis/${perfil.id}/sincronizar", body)
            // On an error status the sent count is still reported, together with zero results and
            // the server's message.
            if (code >= 400) return ResultadoSync(aSincronizar.size, 0, 0, 0, r.optString("erro", "Erro $code"))

            // ac counts "aceito", ja counts both "ja_recebido" and "ja_carimbado", and estados is
            // filled after the loop.
            var ac = 0; var ja = 0; var estados = 0
            val recusados = mutableListOf<String>()
            val res = r.getJSONArray("resultado")
            for (i in 0 until res.length()) {
                val item = res.getJSONObject(i)
                // Statuses not listed here are ignored. Those check-ins stay unsynced and are sent
                // again next time.
                when (item.getString("status")) {
                    "aceito" -> { ac++; banco.marcarSincronizado(item.getString("uuid")) }
                    "ja_recebido" -> { ja++; banco.marcarSincronizado(item.getString("uuid")) }
                    // Já carimbado: conta como já recebido, mas sai do aparelho.
                    "ja_carimbado" -> { ja++; banco.removerCheckin(item.getString("uuid")) }
                    "rejeitado" -> {
                        // Refused check-ins are deleted locally, so they are not retried, and
                        // their reasons are gathered for the message.
                        recusados.add(item.optString("motivo"))
                        banco.removerCheckin(item.getString("uuid"))
                    }
                }
            }
            // Runs after the loop regardless of each item's status. If the loop throws, it is
            // skipped, while the marks and removals already made stay.
            banco.marcarRotasSincronizadas()
            // Counts the entries in the three state lists of the reply. For example, 2 paradas, 0
            // pontos and 1 estacao give 3.
            for (chave in listOf("paradas", "pontos", "estacoes")) estados += r.getJSONArray(chave).length()
            // For example, three check-ins answered aceito, ja_recebido and rejeitado with reason
            // "x" give (3, 1, 1, estados, "Recusado pelo servidor: x").
            return ResultadoSync(aSincronizar.size, ac, ja, estados,
                if (recusados.isEmpty()) null else "Recusado pelo servidor: " + recusados.joinToString())
        } catch (e: Exception) {
            // The exception class name is shown in the message so the user can tell a network
            // failure from a parsing error.
            return ResultadoSync(0, 0, 0, 0, "Sem conexão com o servidor (${e.javaClass.simpleName})")
        }
    }
}
