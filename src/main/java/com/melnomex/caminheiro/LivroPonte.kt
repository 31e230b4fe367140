/*
 * Gives the Book page in a WebView a set of methods it can call from JavaScript, each returning a
 * plain string or JSON text that the page can parse. Reads go straight to the Pacote files, the
 * Banco configuration and check-ins, Idioma texts and the posicao lambda passed to the
 * constructor. Network requests are first checked against fixed regexes, value sets or numeric
 * ranges, then passed as four strings to the rede callback. Anything that fails a check is dropped
 * with no reply. rede and mapaInfo are set after construction; until then the calls that use them
 * do nothing or return "{}".
 */
package com.melnomex.caminheiro

import android.content.Context
import android.view.accessibility.AccessibilityManager
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte JavaScript entre a página do Livro na WebView e o app: arquivos,
 * configuração, textos, carimbos e pedidos de rede. Cada entrada da página é
 * validada antes de seguir para [rede] ou [abrir].
 */
class LivroPonte(
    private val ctx: Context,
    private val banco: Banco,
    private val versao: String,
    private val posicao: () -> Pair<Double, Double>?,
    private val abrir: (tela: String, arg: String) -> Unit
) {
    /** Pedidos de rede da página: (tipo, chave, lugar, dados). */
    var rede: ((tipo: String, chave: String, lugar: String, dados: String) -> Unit)? = null
    /** Estado do mapa offline para a página. */
    var mapaInfo: (() -> String)? = null

    /** Arquivos .json do Pacote para a página; "" se o nome não é válido ou a leitura falha. */
    @JavascriptInterface
    fun arquivo(nome: String): String {
        // Only lowercase letters, digits, "_" and "-" before ".json" pass. So "cidade-x.json" is
        // read, while "../a.json", "A.json" or "a.b.json" return "" without touching storage.
        if (!Regex("""^[a-z0-9_-]+\.json$""").matches(nome)) return ""
        return runCatching {
            // Names with the "cidade-" or "prestadores-" prefix, and "notas.json", go through
            // Pacote.lerArquivo, where a null result becomes "". All other names use Pacote.ler.
            // Any exception from either read becomes "".
            if (nome.startsWith("cidade-") || nome.startsWith("prestadores-") || nome == "notas.json")
                Pacote.lerArquivo(ctx, nome).orEmpty()
            else Pacote.ler(ctx, nome)
        }.getOrDefault("")
    }

    /** Só as chaves de configuração permitidas à página; as restantes dão "". */
    @JavascriptInterface
    fun config(k: String): String = when (k) {
        "cidade", "pais_nome", "idioma", "paises_cache", "pais", "lugares_teste", "cidade_nome" ->
            banco.config(k, "")
        else -> ""
    }

    /**
     * Texto pelo sistema de idioma do app (Idioma.t). "versao" é excepção:
     * devolve o número do app. Em caso de falha devolve "".
     */
    @JavascriptInterface
    fun texto(k: String): String =
        if (k == "versao") versao else runCatching { Idioma.t(k) }.getOrDefault("")

    /** Posição em graus decimais ("lat,lng"), ou "" sem posição. */
    @JavascriptInterface
    fun posicao(): String {
        // The elvis runs before destructuring, so a null position returns "" and no pair is
        // unpacked.
        val (la, lo) = posicao.invoke() ?: return ""
        // This uses Double's own toString, so (-12.5, 13.4) gives "-12.5,13.4".
        return "$la,$lo"
    }

    /** Perfil local para a página: {nome, numero, conta, id} ou null. */
    @JavascriptInterface
    fun perfil(): String {
        // The text "null" is returned so the page's JSON parse yields null rather than failing on
        // an empty string.
        val p = banco.perfil() ?: return "null"
        // "conta" only says whether a token exists, as a boolean. The token itself is never passed
        // to the page.
        return JSONObject().put("nome", p.nome).put("numero", p.numero)
            .put("conta", p.token != null).put("id", p.id).toString()
    }

    /** Guarda os carimbos vindos da página e envia-os em segundo plano; erros são ignorados. */
    @JavascriptInterface
    fun guardarCarimbos(json: String) {
        // If the text is not a JSON array, or guardar throws, the upload is never started.
        runCatching {
            CarimbosLivro.guardar(banco, JSONArray(json))
            CarimbosLivro.enviarEmSegundoPlano(ctx, banco)
        }
    }

    /** Apaga um carimbo e envia o estado em segundo plano; erros são ignorados. */
    @JavascriptInterface
    fun apagarCarimbo(chave: String) {
        // If apagar throws, nothing is sent. A key that matches no stamp still triggers the upload
        // whenever apagar returns normally.
        runCatching {
            CarimbosLivro.apagar(banco, chave)
            CarimbosLivro.enviarEmSegundoPlano(ctx, banco)
        }
    }

    /**
     * Cidade do Livro indicada pela página: é guardada e, só se mudou, pede-se
     * ao lado principal a lista de prestadores dessa cidade.
     */
    @JavascriptInterface
    fun cidadeLivro(id: String) {
        // The id must be 2 to 40 characters from a-z, 0-9, "_" and "-". Any other id is ignored
        // and nothing is stored.
        if (!Regex("""^[a-z0-9_-]{2,40}$""").matches(id)) return
        if (banco.config("cidade_livro", "") == id) return                 // já sabido: nada se pede
        banco.setConfig("cidade_livro", id)                                // guardada antes de pedir
        abrir.invoke("prestadoresCidade", id)
    }

    /** Carimbos da conta guardados na configuração ("[]" sem nenhum). */
    @JavascriptInterface
    fun carimbosConta(): String = banco.config("livro_conta", "[]")

    /** Estado do mapa offline para a página; "{}" sem informação. */
    @JavascriptInterface
    fun mapaOffline(): String = mapaInfo?.invoke() ?: "{}"

    /** Pede o download do mapa offline. */
    @JavascriptInterface
    fun baixarMapa() { rede?.invoke("baixarMapa", "", "", "") }

    /** Relatos dos lugares indicados. */
    @JavascriptInterface
    fun relatos(chave: String, lugares: String) {
        // "lugares" is a comma-separated list of 2 to 8000 characters. Here \w means ASCII
        // letters, digits and "_". Invalid input, or a null rede, is dropped silently.
        if (Regex("""^[\w:.,-]{2,8000}$""").matches(lugares)) rede?.invoke("relatos", chave, lugares, "")
    }
    /** Relato breve do que se viu num lugar. */
    @JavascriptInterface
    fun relatar(chave: String, lugar: String, tipo: String) {
        // Only these four report types are sent. The place id must be 2 to 120 characters and
        // cannot contain commas.
        if (tipo in setOf("existe", "fechou", "tem_dinheiro", "sem_dinheiro")
            && Regex("""^[\w:.-]{2,120}$""").matches(lugar)) rede?.invoke("relatar", chave, lugar, tipo)
    }

    /** Dicas de uma cidade por tema, para os lugares indicados. */
    @JavascriptInterface
    fun dicas(chave: String, cidade: String, tema: String, lugares: String) {
        // The tema and lugares are joined with "|", which neither regex allows, so the receiver
        // can split them unambiguously. For example, "comida" and "a,b" become "comida|a,b". An
        // empty lugares list is allowed.
        if (Regex("""^[\w:.-]{1,80}$""").matches(cidade) && Regex("""^[a-z]{3,20}$""").matches(tema)
            && Regex("""^[\w:.,-]{0,12000}$""").matches(lugares)) rede?.invoke("dicas", chave, cidade, "$tema|$lugares")
    }

    /** Enviar uma dica que o utilizador escreveu. */
    @JavascriptInterface
    fun darDica(chave: String, cidade: String, tema: String, lugar: String, lugarNome: String, texto: String) {
        if (!Regex("""^[\w:.-]{1,80}$""").matches(cidade) || !Regex("""^[a-z]{3,20}$""").matches(tema)) return
        // Only cidade and tema are checked by regex. The free-text fields are just cut to length,
        // and JSONObject escapes their quotes and control characters.
        val body = JSONObject().put("cat", tema).put("lugar", lugar.take(120))
            .put("lugarNome", lugarNome.take(120)).put("texto", texto.take(280)).toString()
        rede?.invoke("darDica", chave, cidade, body)
    }

    /** Rota entre dois pontos (de carro / a pé). */
    @JavascriptInterface
    fun rota(chave: String, perfil: String, coords: String) {
        // Exactly two "lat,lng" points joined by ";", each number needing a decimal point and 1 to
        // 8 decimals, as in "-12.35,13.54;-12.4,13.6". Integers such as "12,13" are rejected.
        if (perfil in setOf("car", "foot")
            && Regex("""^-?\d{1,3}\.\d{1,8},-?\d{1,3}\.\d{1,8};-?\d{1,3}\.\d{1,8},-?\d{1,3}\.\d{1,8}$""").matches(coords))
            rede?.invoke("rota", chave, perfil, coords)
    }

    /** Marcar um banheiro dentro da área do mapa; a nota é cortada a 200 caracteres. */
    @JavascriptInterface
    fun marcarBanheiro(chave: String, lat: Double, lng: Double, gratis: String, nota: String) {
        // All bounds are strict, so a point lying exactly on an edge is refused. The coordinates
        // and gratis are packed into the lugar argument as "lat,lng,gratis".
        if (lat > -19.0 && lat < -4.0 && lng > 11.0 && lng < 25.0 && gratis in setOf("sim", "nao", "?"))
            rede?.invoke("banheiro", chave, "$lat,$lng,$gratis", nota.take(200))
    }

    /** Enviar uma foto JPEG de um lugar; nome e imagem vão separados por "\u0000". */
    @JavascriptInterface
    fun enviarFoto(chave: String, lugar: String, nome: String, imagem: String) {
        if (!Regex("""^[\w:.-]{2,120}$""").matches(lugar)) return
        // Only JPEG data URLs under 3,500,000 characters, prefix included, are accepted.
        if (!imagem.startsWith("data:image/jpeg;base64,") || imagem.length >= 3_500_000) return
        // nome is cut to 160 characters before the NUL separator is added, so the separator always
        // follows the name.
        rede?.invoke("enviarFoto", chave, lugar, nome.take(160) + "\u0000" + imagem)
    }

    /** Os carimbos como a página os espera; "[]" em caso de falha. */
    @JavascriptInterface
    fun carimbos(): String = runCatching {
        val arr = JSONArray()
        // Check-ins de teste ficam de fora; sem nome conhecido o carimbo é saltado.
        for (c in banco.checkins().filter { !it.teste }) {
            // A failed lookup counts the same as an unknown type: it gives null, and the stamp is
            // skipped instead of breaking the list.
            val nome = when (c.tipo) {
                "parada" -> runCatching { Dados.parada(c.alvo).nome }.getOrNull()
                "ponto" -> runCatching { Dados.pontos.firstOrNull { it.id == c.alvo }?.nome }.getOrNull()
                else -> null
            } ?: continue
            // "onde" is the same fixed text for every stamp. "data" is feitoEm exactly as stored.
            arr.put(JSONObject().put("nome", nome).put("onde", "Corredor do Lobito")
                .put("data", c.feitoEm).put("tipo", c.tipo))
        }
        // Any exception outside the per-stamp lookups replaces the whole list with "[]".
        arr.toString()
    }.getOrDefault("[]")

    /** A página pede para abrir uma tela no lado principal. */
    @JavascriptInterface
    fun abrir(tela: String, arg: String) { abrir.invoke(tela, arg) }

    /** Pedidos de rede de avaliações, fotos ou rua. */
    @JavascriptInterface
    fun pedir(chave: String, tipo: String, lugar: String) {
        // Any tipo other than these three is ignored. For "rua", lugar must be one "lat,lng" pair
        // with at least one decimal digit each and, unlike rota, no upper limit on decimals.
        if (tipo in setOf("avaliacoes", "fotos") && Regex("""^[\w:.-]{2,120}$""").matches(lugar))
            rede?.invoke(tipo, chave, lugar, "")
        else if (tipo == "rua" && Regex("""^-?\d{1,3}\.\d+,-?\d{1,3}\.\d+$""").matches(lugar))
            rede?.invoke(tipo, chave, lugar, "")
    }

    /** "1" se um leitor de ecrã está ativo, senão "0". */
    @JavascriptInterface
    fun leitor(): String = run {
        val a = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Both checks must hold. Accessibility being on without touch exploration still gives "0".
        if (a.isEnabled && a.isTouchExplorationEnabled) "1" else "0"
    }
}
