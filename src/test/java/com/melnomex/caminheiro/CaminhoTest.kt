/*
 * Drives the app as a person would, through the Apoio helpers: it starts MainActivity under
 * Robolectric, feeds GPS fixes, taps the views whose text starts with a label and waits until a
 * text shows up. Other tests skip the screens and call Banco and Sincronizador directly against
 * the test server Apoio starts once per JVM. Accounts are created with fresh e-mails because that
 * server and its data outlive each test. In the UI tests the position has to be simulated before
 * the tap that reads it.
 */
package com.melnomex.caminheiro

import android.location.Location
import android.location.LocationManager
import com.melnomex.caminheiro.Apoio.escrever
import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.servidor
import com.melnomex.caminheiro.Apoio.textos
import com.melnomex.caminheiro.Apoio.tocar
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaminhoTest {
    /**
     * A getter, not a stored value, so each access returns the application of the test that is
     * running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Pushes a fix through the shadow LocationManager, timestamped now. Call it before tapping
     * anything that needs the position.
     */
    private fun posicao(a: MainActivity, lat: Double, lng: Double) {
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
        Apoio.idle()  // a posição chega ao ouvinte pela thread principal
    }

    /**
     * The passport's stamps as their content descriptions, in view-tree order, so one list
     * comparison checks both wording and order.
     */
    private fun carimbos(a: MainActivity) =
        Apoio.vistas(a.window.decorView).filterIsInstance<CarimboView>().map { it.contentDescription.toString() }

    /**
     * A new address on every call, because the shared server would refuse to create an account
     * with an e-mail it has already seen.
     */
    private fun email() = "t${UUID.randomUUID()}@x.ao"

    /** Cria uma conta pela tela Conta e fica nela. */
    private fun criarConta(a: MainActivity, nome: String = "Ana", email: String = email(), senha: String = "s3nha") {
        tocar(a, "Conta")
        escrever(a, "Nome", nome); escrever(a, "E-mail", email); escrever(a, "Senha", senha)
        tocar(a, "Criar conta")
        esperar(a, "$nome · nº")
    }

    /** Um check-in enviado por outro aparelho da mesma conta, direto ao servidor. */
    private fun outroAparelho(p: Perfil, tipo: String, alvo: String, feitoEm: String = "2024-05-01T10:00:00Z") {
        // Posts one check-in straight to the sync endpoint with the profile's bearer token,
        // leaving the app's Banco untouched. The app can only learn of it by downloading, and a
        // fresh uuid keeps the server from treating it as a repeat.
        val c = URL("${servidor.url}/api/perfis/${p.id}/sincronizar").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ${p.token}")
        c.setRequestProperty("Content-Type", "application/json")
        val k = JSONObject().put("uuid", UUID.randomUUID().toString()).put("tipo", tipo).put("alvo", alvo).put("feitoEm", feitoEm)
        c.outputStream.use { it.write(JSONObject().put("checkins", JSONArray().put(k)).toString().toByteArray()) }
        assertEquals(200, c.responseCode)
        c.disconnect()
    }

    /**
     * Registers an account through Sincronizador.cadastrar, whose first element is the new
     * profile, and logs it in on a Banco pointed at the test server. No screen is opened.
     */
    private fun conectado(): Pair<Banco, Sincronizador> {
        val b = Banco(ctx).apply { setConfig("servidor", servidor.url) }
        val s = Sincronizador(b)
        b.entrar(s.cadastrar(JSONObject().put("nome", "Rui").put("email", email()).put("senha", "x")).first!!)
        return b to s
    }

    /**
     * The fix is close enough to the Lobito stop to stamp it. The second tap on Lobito is refused
     * as already stamped, and the locomotive's stamp leaves the "parada" count at one.
     */
    @Test fun carimbarNoRaioGuardaUmaVezEOPassaporteMostra() {
        val a = Apoio.inicio()
        posicao(a, -12.364, 13.536)
        tocar(a, "Caminho")
        esperar(a, "Carimbar Lobito")
        val t = textos(a)
        assertTrue(t.contains("Do Lobito ao Luau, de costa a fronteira") && t.contains("Sentido Luau"))
        assertEquals(listOf("Benguela", "Bié", "Huambo", "Moxico"), t.filter { it in setOf("Benguela", "Bié", "Huambo", "Moxico") })
        assertTrue(t.contains("Benguela · ramal de Lobito") && t.any { it.startsWith("Estação do Huambo · km 423") && it.endsWith("principal") })

        tocar(a, "Carimbar Lobito")
        esperar(a, "Carimbado: Lobito")
        assertEquals(setOf("lobito"), a.banco.carimbos("parada").keys)
        tocar(a, "Carimbar Lobito")
        esperar(a, "Lobito já está carimbado")
        tocar(a, "Carimbar Locomotiva histórica")
        esperar(a, "Carimbado: Locomotiva histórica")
        assertEquals(1, a.banco.carimbos("parada").size)

        tocar(a, "← Voltar"); tocar(a, "Passaporte")
        val hoje = a.banco.carimbos("parada").getValue("lobito").feitoEm.take(10)
        assertEquals(listOf("Lobito · carimbado em $hoje", "Huambo · por carimbar", "Cuíto · por carimbar", "Luena · por carimbar",
            "Luau · por carimbar", "Benguela · por carimbar", "Locomotiva histórica · carimbado em $hoje"), carimbos(a))
        assertEquals(2, Apoio.vistas(a.window.decorView).count { it is PaginaView })

        // ramalDe a null numa parada principal: parada sem ramal
        java.io.File(Pacote.dir(a), "dados.json").writeText(a.assets.open("dados.json").bufferedReader().readText()
            .replace("\"km\":0,", "\"km\":0,\"ramalDe\":null,"))
        // dados.json is rewritten in the package folder before the reload, so the Caminho screen
        // built next reads the changed data. The replace adds "ramalDe":null only where the text
        // contains "km":0,.
        Dados.carregar(a)
        tocar(a, "← Voltar"); tocar(a, "Caminho")
        assertTrue(textos(a).contains("Lobito · km 0"))
    }

    /**
     * First with no fix, then with one far from the stop, then with one just outside the radius.
     * Each tap must end in a message and leave no check-in.
     */
    @Test fun semPosicaoOuForaDoRaioNaoCarimba() {
        val a = Apoio.inicio()
        tocar(a, "Caminho")
        tocar(a, "Carimbar Lobito")
        esperar(a, "Sem posição: ligue a localização.")
        posicao(a, -8.838, 13.234)
        tocar(a, "Carimbar Lobito")
        esperar(a, "km de Lobito")
        assertTrue(textos(a).any { Regex("Está a 39\\d[.,]\\d km de Lobito").matches(it) })
        posicao(a, -12.3648, 13.5322)  // a ~540 m do ponto (raio 250 m)
        tocar(a, "Carimbar Locomotiva histórica")
        esperar(a, "m de Locomotiva histórica")
        assertTrue(a.banco.checkins().isEmpty())
    }

    /**
     * A wrong password shows an error and keeps the form. The right one restores the profile with
     * the same e-mail.
     */
    @Test fun contaCriarSairEntrarESenhaErrada() {
        val a = Apoio.inicio()
        val e = email()
        criarConta(a, "Bia", e)
        tocar(a, "Sair")
        esperar(a, "Criar conta")
        assertNull(a.banco.perfil())
        escrever(a, "E-mail", e); escrever(a, "Senha", "errada")
        tocar(a, "Já tenho conta")
        esperar(a, "E-mail ou senha incorretos")
        escrever(a, "Senha", "s3nha")
        tocar(a, "Já tenho conta")
        esperar(a, "Bia · nº")
        assertEquals(e, a.banco.perfil()!!.email)
    }

    /**
     * Saving the route twice says it is already saved. A second sync sends nothing, because the
     * first one marked the check-in as synced.
     */
    @Test fun sincronizarEnviaUmaVezERotaFicaSincronizadaEBaixaOsDeOutroAparelho() {
        val a = Apoio.inicio()
        posicao(a, -12.364, 13.536)
        criarConta(a)
        tocar(a, "← Voltar"); tocar(a, "Caminho")
        tocar(a, "Carimbar Lobito"); esperar(a, "Carimbado")
        tocar(a, "Guardar rota"); esperar(a, "Rota guardada")
        assertTrue(textos(a).contains("Caminho de Ferro de Benguela · sentido Lobito"))
        tocar(a, "Guardar rota"); esperar(a, "Já guardada")

        tocar(a, "← Voltar"); tocar(a, "Conta")
        tocar(a, "Sincronizar")
        esperar(a, "Enviados: 1 · aceites: 1 · já no servidor: 0 · total no servidor: 1")
        tocar(a, "Sincronizar")
        esperar(a, "Enviados: 0 · aceites: 0")
        tocar(a, "← Voltar"); tocar(a, "Caminho")
        assertTrue(textos(a).contains("Caminho de Ferro de Benguela · sentido Lobito · ✓ sincronizada"))

        outroAparelho(a.banco.perfil()!!, "estacao", "est-cubal")
        tocar(a, "← Voltar"); tocar(a, "Conta")
        tocar(a, "Baixar carimbos")
        esperar(a, "Carimbos importados: 1\nestacao: est-cubal")
        tocar(a, "← Voltar"); tocar(a, "Passaporte")
        assertTrue(carimbos(a).contains("Cubal · carimbado em 2024-05-01"))
    }

    /**
     * The server answers "Recebido!" only once both the name and a contact are filled in.
     */
    @Test fun patrocinioRecusadoSemContatoDepoisEnviado() {
        val a = Apoio.inicio()
        tocar(a, "Seja um patrocinador")
        escrever(a, "Nome", "Zé")
        tocar(a, "Enviar")
        esperar(a, "Nome e contato são obrigatórios")
        escrever(a, "Telefone ou e-mail", "923000000")
        tocar(a, "Enviar")
        esperar(a, "Recebido!")
    }

    /**
     * Logging in again with the same profile id only swaps the token: check-ins, routes and
     * pending book stamps stay. A different id clears all three.
     */
    @Test fun entrarSoApagaNaTrocaDeConta() {
        val b = Banco(ctx)
        b.entrar(Perfil("p1", 1, "A", "a@x.ao", "t1"))
        b.registrarCheckin("parada", "lobito", null, null, false)
        b.salvarRota("R", "Lobito")
        CarimbosLivro.guardar(b, JSONArray().put(JSONObject().put("chave", "A")))
        b.entrar(Perfil("p1", 1, "A", "a@x.ao", "t2"))
        assertEquals(1, b.checkins().size); assertEquals(1, b.rotasSalvas().size)
        assertTrue(b.config("livro_pendentes", "[]").contains("\"A\""))
        assertEquals("t2", b.perfil()!!.token)
        b.entrar(Perfil("p2", 2, "B", "b@x.ao", "t3"))
        assertTrue(b.checkins().isEmpty()); assertTrue(b.rotasSalvas().isEmpty())
        assertEquals("[]", b.config("livro_pendentes", ""))
    }

    /**
     * Without a profile, and then with a profile that has no token, sync returns a message instead
     * of sending. Next, huambo is already on the server from the other device, so the three local
     * check-ins come out as 1 accepted, 1 already there and 1 refused for the unknown type
     * "viagem", with 2 on the server.
     */
    @Test fun sincronizarEstadosEMensagens() {
        val b = Banco(ctx).apply { setConfig("servidor", servidor.url) }
        val s = Sincronizador(b)
        assertEquals("Entre na sua conta para sincronizar", s.sincronizar().erro)
        b.entrar(Perfil("p9", 9, "Sem", "s@x.ao", null))
        assertTrue(s.sincronizar().erro!!.startsWith("Entre de novo na sua conta"))

        val (c, s2) = conectado()
        outroAparelho(c.perfil()!!, "parada", "huambo")
        c.registrarCheckin("parada", "lobito", null, null, false)
        c.registrarCheckin("parada", "huambo", null, null, false)
        c.registrarCheckin("viagem", "x", null, null, false)
        val r = s2.sincronizar()
        assertEquals(ResultadoSync(3, 1, 1, 2, "Recusado pelo servidor: tipo desconhecido: viagem"), r)
        assertEquals(listOf("lobito"), c.checkins().map { it.alvo })  // ja_carimbado e rejeitado saem do aparelho
        assertTrue(c.checkins().single().sincronizado)

        // Clearing the flag makes lobito go out again. The server reports it as already received,
        // with nothing new accepted, and the flag comes back on.
        c.writableDatabase.execSQL("UPDATE checkins SET sincronizado=0")
        assertEquals(ResultadoSync(1, 0, 1, 2), s2.sincronizar())  // ja_recebido
        assertTrue(c.checkins().single().sincronizado)
    }

    /**
     * Book stamps move from livro_pendentes to livro_conta only when a sync succeeds.
     */
    @Test fun carimbosDoLivroSaemDaFilaSoQuandoEnviados() {
        val (b, s) = conectado()
        CarimbosLivro.guardar(b, JSONArray().put(JSONObject().put("chave", "A")))
        assertNull(s.sincronizar().erro)
        assertEquals("[]", b.config("livro_pendentes", ""))
        assertTrue(JSONArray(b.config("livro_conta", "")).getJSONObject(0).getString("chave") == "A")

        // With the server pointed at this address the sync returns an error, so B stays pending
        // and livro_conta still holds only A.
        b.setConfig("servidor", "http://127.0.0.1:9")
        CarimbosLivro.guardar(b, JSONArray().put(JSONObject().put("chave", "B")))
        assertNotNull(s.sincronizar().erro)
        // The pending entry keeps the stamp under the key "c".
        assertEquals("B", JSONArray(b.config("livro_pendentes", "")).getJSONObject(0).getJSONObject("c").getString("chave"))
        assertEquals(1, JSONArray(b.config("livro_conta", "")).length())
    }
}
