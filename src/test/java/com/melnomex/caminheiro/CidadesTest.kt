/*
 * Robolectric tests for the city guide. They drive MainActivity by tapping visible texts through
 * Apoio, add accounts and businesses through Banco and Sincronizador, then check the screens, the
 * Banco config and the Cidades object. The first test sets a simulated GPS fix before the Cidades
 * screen opens, so distances can be shown. The second uses a server address where nothing answers,
 * so a city can't be opened. The third runs Pacote.atualizarCidade against a Servidor stub that
 * serves a temporary copy of stubs/pacotes, so the city file can be edited between calls.
 */
package com.melnomex.caminheiro

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.escrever
import com.melnomex.caminheiro.Apoio.textos
import com.melnomex.caminheiro.Apoio.tocar
import com.melnomex.caminheiro.stubs.Servidor
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CidadesTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** As linhas da lista da seção (nome · categoria · distância). */
    private fun linhas(a: MainActivity) = textos(a).filter { it.count { c -> c == '·' } == 2 }

    @Test fun cidadesAbreLobitoComSecoesEListaOsMaisPertoPrimeiro() {
        val a = Apoio.inicio()
        // The fix must exist before the Cidades screen opens so the lists can show distances;
        // InicioTest.provinciaComBuraco shows this point lies in benguela.
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -12.364; longitude = 13.536; time = System.currentTimeMillis()
        })
        // Um negócio da província, longe: vem à frente em daSecao, mas fica no fim da lista.
        val banco = Banco(ctx); val sync = Sincronizador(banco)
        // The first element of cadastrar's result is what Banco.entrar takes, and the !! fails the
        // test here if signup returned none; the test then requires cadastrarComercio's second
        // element to be null.
        banco.entrar(sync.cadastrar(JSONObject().put("nome", "Ana").put("email", "ana.cidades@x.ao").put("senha", "s3nha")).first!!)
        assertNull(sync.cadastrarComercio(JSONObject().put("nome", "Tasca Longe").put("provincia", "benguela")
            .put("tipo", "comer").put("lat", -12.58).put("lng", 13.40)).second)

        // esperar waits until the text is on screen, so the snapshot on the next line sees the
        // loaded city list.
        tocar(a, "Cidades"); esperar(a, "Lobito")
        val t = textos(a)
        assertTrue(t.contains("Lobito · Benguela\n8 lugares · 1 com Wi-Fi"))
        assertTrue(t.containsAll(listOf("Polícia: 113", Cidades.getAvisoEmergencia(), Cidades.getMoeda(), "• Compre o bilhete do comboio na véspera.")))
        tocar(a, "Polícia: 113")
        // Tapping the number must start a dial intent for tel:113, not a call; nextStartedActivity
        // reads the intent Robolectric recorded.
        shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:113", it.dataString) }

        tocar(a, "Lobito"); esperar(a, "Cidade portuária")
        // Opening a city stores its id and display name in the Banco config, under cidade and
        // cidade_nome.
        assertEquals("lobito", banco.config("cidade", "")); assertEquals("Lobito", banco.config("cidade_nome", ""))
        assertTrue(textos(a).contains("Foto: Autor desconhecido · CC BY-SA 4.0"))
        // Only the section buttons end in ')', so this filter picks them in screen order. Onde
        // comer counts 1 even though Tasca Longe also appears in its list, and Wi-Fi counts 2
        // while the header said 1 com Wi-Fi.
        assertEquals(listOf("✦ O que fazer (1)", "🍽 Onde comer (1)", "🛏 Onde dormir (1)", "🛒 Mercados e compras (1)",
            "🚌 Transporte (1)", "📶 Wi-Fi e internet (2)", "💱 Dinheiro e câmbio (1)", "✚ Saúde e farmácias (1)",
            "🛡 Polícia e embaixadas (0)", "🛍 Lembranças e artesanato (0)"), textos(a).filter { it.endsWith(")") })

        tocar(a, "🍽 Onde comer"); esperar(a, "Tasca Longe")
        val comer = linhas(a)
        // Café da Estação, at 800 to 899 m, comes first: the screen sorts by distance. Tasca Longe
        // shows its distance in km with a decimal comma and uses the section name as its category.
        assertTrue(comer.first().matches(Regex("Café da Estação · Café · 8\\d\\d m")))
        assertTrue(comer.any { it.matches(Regex("Tasca Longe · Onde comer · 2\\d,\\d km")) })

        tocar(a, "← Voltar"); tocar(a, "📶 Wi-Fi"); esperar(a, "Ciber Ponto")
        // Index 1, because Café da Estação also belongs to this section and is nearer.
        assertEquals("Ciber Ponto · Cibercafé · 1,2 km", linhas(a)[1])
        // The search ignores case: uppercase CIBER still keeps the Ciber Ponto line and drops
        // every other line.
        escrever(a, "Procurar", "CIBER")
        assertEquals(listOf("Ciber Ponto · Cibercafé · 1,2 km"), linhas(a))
    }

    @Test fun cidadeSemServidorESemCopiaFicaNaLista() {
        // No server answers here and no city copy has been downloaded, so opening Lobito has to
        // fail.
        val a = Apoio.abrir(url = "http://127.0.0.1:9").get()
        esperar(a, "Passaporte")
        tocar(a, "Cidades"); tocar(a, "Lobito")
        // After the failure the Cidades list stays on screen (Emergência is still shown) and
        // cidade stays empty in config.
        esperar(a, "Não foi possível abrir Lobito: sem ligação e sem cópia.")
        assertTrue(textos(a).contains("Emergência"))
        assertEquals("", Banco(ctx).config("cidade", ""))
    }

    @Test fun pacoteDaCidadeUmaVezPorVersaoCarregarFalhadoMantemACidadeESecaoInternet() {
        val pasta = Files.createTempDirectory("pacotes").toFile()
        // Copies the stubs so that the edit below changes only the temporary files.
        File("stubs/pacotes").copyRecursively(pasta, true)
        val s = Servidor(pacotes = pasta).iniciar()
        try {
            // Chooses the country before fetching, because the city file is read under AO.
            Pacote.escolher("AO")
            var n = 0
            // The callback is called during the download. n > 0 shows a download took place, n ==
            // 0 on the unchanged second call shows it was skipped, and after the server file is
            // edited the third call downloads again.
            assertNull(Pacote.atualizarCidade(ctx, s.url, "lobito") { n++ })
            assertTrue(n > 0)
            n = 0
            assertNull(Pacote.atualizarCidade(ctx, s.url, "lobito") { n++ })
            assertEquals(0, n)
            val f = File(pasta, "AO/cidade-lobito.json")
            f.writeText(f.readText().replace("Cidade portuária", "Porto"))
            assertNull(Pacote.atualizarCidade(ctx, s.url, "lobito") { n++ })
            assertTrue(n > 0)

            // carregarCidade reads the downloaded Lobito file, so its resumo now starts with the
            // edited word.
            assertTrue(Cidades.carregarCidade(ctx, "lobito"))
            assertTrue(Cidades.getAtual()!!.resumo!!.startsWith("Porto,"))
            // An unknown id returns false and leaves lobito as the current city.
            assertFalse(Cidades.carregarCidade(ctx, "nenhuma"))
            assertEquals("lobito", Cidades.getAtual()!!.id)

            // Wi-Fi e internet: os do tipo e os que têm Wi-Fi ou senha de Wi-Fi; os extras à frente.
            fun extra(id: String, senha: String?) = Provincias.lugarDe(JSONObject().put("id", id).put("tipo", "ficar")
                .put("nome", id).put("provincia", "benguela").put("wifiSenha", senha ?: JSONObject.NULL), true)
            // The extra with a Wi-Fi password comes first, then the city's own places for the
            // section; hostel, of type ficar and with a null password, is left out.
            assertEquals(listOf("pensao", "cid:lobito:cafe-estacao", "cid:lobito:ciber-ponto"),
                Cidades.daSecao("internet", listOf(extra("pensao", "abc"), extra("hostel", null))).map { it.id })
        } finally { s.parar(); pasta.deleteRecursively() }
    }
}
