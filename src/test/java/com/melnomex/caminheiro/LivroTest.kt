/*
 * Robolectric tests for the Livro web page and LivroPonte, the object the page reaches as the
 * JavaScript interface named ponte. The tests call the bridge methods directly, as the page would,
 * and then read the reply from the last JavaScript the activity evaluated, which has the form
 * resposta(key, text). Accounts are created on the test server through a.sync and signed in
 * through a.banco. The last test builds a bare LivroPonte with recording network and screen
 * callbacks, to check which requests it refuses before anything is sent.
 */
package com.melnomex.caminheiro

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.util.Base64
import android.webkit.WebView
import android.widget.Button
import android.widget.RatingBar
import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.escrever
import com.melnomex.caminheiro.Apoio.servidor
import com.melnomex.caminheiro.Apoio.textos
import com.melnomex.caminheiro.Apoio.tocar
import com.melnomex.caminheiro.Apoio.vistas
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LivroTest {

    /** Cria uma conta no servidor e entra nela no aparelho; devolve o e-mail. */
    private fun entrar(a: MainActivity, nome: String): String {
        // nanoTime makes each run's e-mail new, so signup never meets an address that is already
        // registered.
        val email = "$nome-${System.nanoTime()}@exemplo.ao"
        a.banco.entrar(a.sync.cadastrar(JSONObject().put("nome", nome).put("email", email).put("senha", "segredo")).first!!)
        return email
    }

    private fun abrirLivro(a: MainActivity): Pair<WebView, LivroPonte> {
        tocar(a, "Livro")
        // single() also asserts that tapping Livro put exactly one WebView on screen.
        val web = vistas(a.window.decorView).filterIsInstance<WebView>().single()
        // Robolectric keeps each JavaScript interface by the name the activity registered; the
        // page calls the same object.
        return web to shadowOf(web).getJavascriptInterface("ponte") as LivroPonte
    }

    /** Espera que a atividade entregue à página resposta(chave, texto) e devolve o texto. */
    private fun resposta(a: Activity, web: WebView, chave: String, fim: (String) -> Boolean = { true }): String {
        // The reply is rebuilt as a JSON array: resposta("d1","{...}") becomes ["d1","{...}"], and
        // index 1 is the text. fim lets a caller keep waiting past earlier replies under the same
        // key, as the mapa reply does until it contains "ok".
        var r = ""
        esperar(a, "resposta($chave)") {
            val js = shadowOf(web).lastEvaluatedJavascript.orEmpty()
            js.startsWith("resposta(" + JSONObject.quote(chave) + ",") &&
                fim(JSONArray("[" + js.removePrefix("resposta(").removeSuffix(")") + "]").getString(1).also { r = it })
        }
        return r
    }

    @Test fun livroResponderAPaginaGuardaCarimbosNaContaEBaixaOsPrestadores() {
        val a = Apoio.inicio()
        entrar(a, "Leitora")
        // The provider is registered before the Livro opens, so the benguela providers file
        // fetched later includes it.
        a.sync.cadastrarPrestador(JSONObject().put("nome", "Táxi do Zé").put("servico", "Táxi").put("cidade", "benguela"))
        val (web, p) = abrirLivro(a)
        assertEquals("file:///android_asset/livro.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // arquivo returns the file's text; the wait covers the refresh that happens when the page
        // opens.
        esperar(a, "banheiros.json") { p.arquivo("banheiros.json").contains("banheiros") }   // refrescado ao abrir
        // perfil reports conta as true because the account was signed in before the Livro opened.
        assertTrue(JSONObject(p.perfil()).getBoolean("conta"))
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = -12.364; longitude = 13.528; time = System.currentTimeMillis() })
        Apoio.idle()
        // posicao returns the last fix as a "lat,lng" string; with no fix it is empty (see the
        // last test).
        assertEquals("-12.364,13.528", p.posicao())

        val lugar = "cid:lobito:cafe-estacao"
        p.darDica("d1", "lobito", "comida", lugar, "Café da Estação", "Peça o café da casa")
        // Each bridge call passes a key that the reply repeats, which is how resposta tells the
        // answers apart.
        assertTrue(JSONObject(resposta(a, web, "d1")).getBoolean("ok"))
        p.dicas("d2", "lobito", "comida", lugar)
        assertEquals("Peça o café da casa", JSONObject(resposta(a, web, "d2")).getJSONArray("dicas").getJSONObject(0).getString("texto"))

        // A short data URL declared as JPEG; it must come back unchanged as dados of the place's
        // last photo.
        val jpeg = "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOf(-1, -40, -1, -32, 1, 2, 3), Base64.NO_WRAP)
        p.enviarFoto("f1", lugar, "cafe.jpg", jpeg)
        assertTrue(JSONObject(resposta(a, web, "f1")).getBoolean("ok"))
        p.pedir("f2", "fotos", lugar)
        val fotos = JSONObject(resposta(a, web, "f2")).getJSONArray("fotos")
        // The last element is used because the place may already hold other photos.
        assertEquals(jpeg, fotos.getJSONObject(fotos.length() - 1).getString("dados"))

        p.marcarBanheiro("b1", -12.36, 13.53, "sim", "Limpo")
        assertEquals("Banheiro marcado.", JSONObject(resposta(a, web, "b1")).getString("aviso"))
        p.relatar("x1", lugar, "existe")
        resposta(a, web, "x1")
        p.relatos("x2", lugar)
        // At least one rather than exactly one, because the count for this place may include
        // reports made before this one.
        assertTrue(JSONObject(resposta(a, web, "x2")).getJSONObject(lugar).getInt("existe") >= 1)
        p.pedir("v1", "avaliacoes", lugar)
        assertTrue(JSONObject(resposta(a, web, "v1")).has("avaliacoes"))

        // Carimbos do Livro: sobem para a conta e voltam em carimbosConta; o apagar também.
        val pend = { a.banco.config("livro_pendentes", "[]") == "[]" }
        // The stamps go into the livro_pendentes queue in config; the wait lasts until that queue
        // is sent and empty, and sincronizar then brings the account's stamps back for
        // carimbosConta.
        p.guardarCarimbos("""[{"chave":"livro:$lugar","nome":"Café da Estação","cidade":"lobito","data":"2025-03-01"}]""")
        esperar(a, "fila vazia", cond = pend)
        a.sync.sincronizar()
        assertTrue(p.carimbosConta().contains("livro:$lugar"))
        p.apagarCarimbo("livro:$lugar")
        // Deleting goes through the same queue, so the wait and sync order is repeated before the
        // stamp is checked as gone.
        esperar(a, "fila vazia", cond = pend)
        a.sync.sincronizar()
        assertFalse(p.carimbosConta().contains("livro:$lugar"))

        // A cidade escolhida na página traz o arquivo de prestadores, lido por arquivo().
        p.cidadeLivro("benguela")
        // The reply comes under the fixed key prestadores and carries the city id, once the file
        // can be read through arquivo.
        assertEquals("benguela", resposta(a, web, "prestadores"))
        assertTrue(p.arquivo("prestadores-benguela.json").contains("Táxi do Zé"))
        a.sync.cadastrarPrestador(JSONObject().put("nome", "Guia do Cuito").put("servico", "Guia").put("cidade", "Cuito Cuanavale"))
        // This city name contains a space and is checked through the sync call directly, not
        // through the bridge.
        assertTrue(a.sync.prestadoresTexto("Cuito Cuanavale")!!.contains("Guia do Cuito"))
        val l = Provincias.lugares.first()
        // abrir with "lugar" opens the native screen for that place, which shows its name.
        p.abrir("lugar", l.id)   // a ficha nativa do lugar
        esperar(a, l.nome)
    }

    @Test fun rotaERuaVemDoServidorSemMapaEDoMapaOfflineDepoisDeBaixado() {
        // Walking routes go to the test server; whether a reply is online or offline shows in the
        // street names.
        Rota.servidorPassos = servidor.url
        val a = Apoio.inicio()
        val (web, p) = abrirLivro(a)
        assertFalse(JSONObject(p.mapaOffline()).getBoolean("ruas"))
        p.pedir("s0", "rua", "-12.3641,13.5438")
        // Without the map, the street request still answers the page, with an erro field.
        assertTrue(JSONObject(resposta(a, web, "s0")).has("erro"))   // sem mapa: a falha também volta à página
        p.rota("o1", "car", "-12.364,13.528;-12.578,13.405")
        val online = JSONObject(resposta(a, web, "o1"))
        // A página manda lat,lng; o OSRM recebe lng,lat.
        assertEquals("[13.528,-12.364]", online.getJSONArray("waypoints").getJSONObject(0).getJSONArray("location").toString())
        // The online reply has no EN100, while the offline route below has it.
        assertFalse(online.toString().contains("EN100"))

        p.baixarMapa()
        // baixarMapa answers under the key mapa more than once, so the wait goes on until a reply
        // contains "ok".
        assertTrue(JSONObject(resposta(a, web, "mapa") { it.contains("\"ok\"") }).getBoolean("ok"))
        assertTrue(JSONObject(p.mapaOffline()).getBoolean("ruas"))
        p.rota("o2", "car", "-12.364,13.528;-12.578,13.405")
        val offline = JSONObject(resposta(a, web, "o2")).getJSONArray("routes").getJSONObject(0)
        // More than 20 km; MapaOfflineTest notes that the straight line between these points is
        // about 27.7 km.
        assertTrue(offline.getDouble("distance") > 20_000)
        assertTrue(offline.toString().contains("EN100"))   // nomes das ruas: só o mapa offline os tem
        p.pedir("s1", "rua", "-12.3641,13.5438")
        assertEquals("Avenida da Independência", JSONObject(resposta(a, web, "s1")).getString("rua"))
    }

    @Test fun prestadorRegistadoConfirmadoPorCodigoAvaliadoUmaVezRespondidoEDenunciado() {
        val a = Apoio.inicio()
        val dono = entrar(a, "Dona")
        tocar(a, "Conta")
        esperar(a, "Os meus serviços")
        // The fields are found by their label and filled before Registar serviço; the list line
        // then joins name, service and city with ·.
        escrever(a, "Nome", "Canalizações Kuito"); escrever(a, "Serviço", "Canalizador"); escrever(a, "Cidade", "cuito")
        escrever(a, "Telefone", "923000111"); escrever(a, "Descrição", "Reparações ao domicílio")
        tocar(a, "Registar serviço")
        esperar(a, "Canalizações Kuito · Canalizador · cuito")
        tocar(a, "Gerar código")
        esperar(a, "Código: ")
        // The code is read from the line on screen, without its prefix, so the client can enter it
        // later.
        val codigo = textos(a).first { it.startsWith("Código: ") }.removePrefix("Código: ")

        // Outra conta encontra o prestador pelo Livro, confirma o serviço e avalia-o.
        a.banco.sair(); entrar(a, "Cliente")
        tocar(a, "← Voltar")
        val (web, p) = abrirLivro(a)
        p.cidadeLivro("cuito")
        resposta(a, web, "prestadores")
        // The first provider in the cuito file is the one registered above.
        val id = JSONObject(p.arquivo("prestadores-cuito.json")).getJSONArray("prestadores").getJSONObject(0).getString("id")
        p.abrir("prestador", id)
        esperar(a, "Reparações ao domicílio")
        assertTrue(textos(a).contains("Canalizador · 923000111"))
        // A wrong code is refused with Código desconhecido before the real code is accepted.
        escrever(a, "Código", "000000x")
        tocar(a, "Confirmar serviço")
        esperar(a, "Código desconhecido")
        escrever(a, "Código", codigo)
        tocar(a, "Confirmar serviço")
        esperar(a, "Serviço confirmado")
        // The rating is set on the RatingBar directly, because it has no text to tap.
        vistas(a.window.decorView).filterIsInstance<RatingBar>().single().rating = 4f
        escrever(a, "Comentário", "Muito bom")
        // The button is kept so that it can be clicked twice; the second rating of the same
        // service must be refused.
        val avaliar = vistas(a.window.decorView).filterIsInstance<Button>().single { it.text == "Avaliar" }
        avaliar.performClick()
        esperar(a, "4 ★ · Muito bom")
        assertEquals("Avaliação enviada.", ShadowToast.getTextOfLatestToast())
        avaliar.performClick()   // o mesmo serviço outra vez: recusado
        esperar(a, "recusa") { ShadowToast.getTextOfLatestToast() == "Este serviço já foi avaliado" }
        escrever(a, "Motivo", "Não apareceu")
        tocar(a, "Denunciar")
        esperar(a, "Denúncia enviada.")

        // A dona responde à avaliação na conta.
        a.banco.sair(); a.banco.entrar(a.sync.entrar(dono, "segredo").first!!)
        // Two back taps leave the provider screen and the Livro before Conta is tapped again.
        tocar(a, "← Voltar"); tocar(a, "← Voltar"); tocar(a, "Conta")
        esperar(a, "4 ★ · Muito bom")
        escrever(a, "Resposta", "Obrigado!")
        tocar(a, "Responder")
        esperar(a, "Resposta: Obrigado!")
    }

    @Test fun pedidosRecusadosPelaPonteNaoChegamARedeNemAbremTelas() {
        val ctx = RuntimeEnvironment.getApplication()
        val pedidos = mutableListOf<List<String>>(); val telas = mutableListOf<String>()
        // A bare bridge: version 1.0, a position source that always gives null, and a screen
        // callback that records every screen it is asked to open.
        val p = LivroPonte(ctx, Banco(ctx), "1.0", { null }) { t, arg -> telas += "$t:$arg" }
        // rede is replaced so that every request the bridge would send is recorded instead of
        // going to the network.
        p.rede = { t, k, l, d -> pedidos += listOf(t, k, l, d) }
        // Only the exact name pais.json is served; a path, a change of case, an extra suffix or a
        // missing extension gives an empty string.
        for (nome in listOf("../pais.json", "Pais.json", "pais.json.bak", "pais")) assertEquals("", p.arquivo(nome))
        assertTrue(p.arquivo("pais.json").contains("cidades"))
        // Each call from here to the assertion has some argument the bridge refuses (city ids,
        // coordinates, states, route modes and points, kinds, file types, place ids, section
        // names), so neither list may grow.
        p.cidadeLivro("../x"); p.cidadeLivro("a")
        p.marcarBanheiro("k", -3.0, 13.5, "sim", ""); p.marcarBanheiro("k", -19.0, 13.5, "sim", "")
        p.marcarBanheiro("k", -12.0, 25.5, "sim", ""); p.marcarBanheiro("k", -12.0, 13.5, "talvez", "")
        p.rota("k", "car", "-12,13;-14,15"); p.rota("k", "bus", "-12.1,13.1;-12.2,13.2"); p.rota("k", "car", "-12.1,13.1")
        p.pedir("k", "rua", "-12,13"); p.pedir("k", "rua", "abc"); p.pedir("k", "outro", "cid:x")
        p.enviarFoto("k", "cid:x", "a.png", "data:image/png;base64,AAAA"); p.enviarFoto("k", "../x", "a.jpg", "data:image/jpeg;base64,AAAA")
        p.relatar("k", "a,b", "existe"); p.relatar("k", "cid:x", "bom"); p.dicas("k", "lobito", "Comida", "")
        assertTrue(pedidos.isEmpty()); assertTrue(telas.isEmpty())
        // Empty because the position source returns null.
        assertEquals("", p.posicao())
        // A valid request goes through: the coordinates and state are joined as "-12.3,13.5,sim",
        // and the 300-character note is cut to 200.
        p.marcarBanheiro("k", -12.3, 13.5, "sim", "x".repeat(300))
        assertEquals(listOf("banheiro", "k", "-12.3,13.5,sim", "x".repeat(200)), pedidos.single())
    }
}
