/*
 * Robolectric tests for the first start, the choice of language and country, and the country data
 * package. Apoio.abrir(pais = null) starts with no country chosen, so the language and passport
 * screens show; the tests then check what Pacote, Provincias, Dados, Cidades and the Banco config
 * hold. Pacote.escolher sets the country that Pacote.ler, Pacote.atualizar and Provincias.carregar
 * work on, so tests that call those directly choose a country first.
 */
package com.melnomex.caminheiro

import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.servidor
import com.melnomex.caminheiro.Apoio.textos
import com.melnomex.caminheiro.Apoio.tocar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun primeiraVezEscolheIdiomaEPaisDepoisVaiDiretoAoInicio() {
        val a = Apoio.abrir(pais = null).get()
        esperar(a, "Escolha o idioma")
        tocar(a, "English"); tocar(a, "Continue")
        esperar(a, "Angola")
        assertTrue(textos(a).any { it.startsWith("🇲🇿") && it.endsWith("coming soon") })
        tocar(a, "🇲🇿")  // indisponível: não se escolhe
        assertTrue(textos(a).contains("Choose your passport"))
        tocar(a, "🇦🇴")
        esperar(a, "Create your account")
        tocar(a, "Not now")
        esperar(a, "Passaporte")
        // After AO is chosen, the package is stored locally and loaded: the Huambo point resolves,
        // the first stop is Lobito and cities exist.
        assertTrue(Pacote.temLocal(ctx))
        assertEquals("huambo", Provincias.provinciaDe(-12.776, 15.739)?.id)
        assertEquals("Lobito", Dados.paradas.first().nome)
        assertTrue(Cidades.getCidades().isNotEmpty())
        assertTrue(textos(a).any { it.contains("Portugal") })  // faixa de bandeiras

        // Setting pt before reopening shows that the second start restores the saved en and goes
        // straight to Passaporte.
        Idioma.atual = "pt"
        val b = Apoio.abrir(pais = null).get()
        esperar(b, "Passaporte")
        assertEquals("en", Idioma.atual)
        assertEquals("AO", Pacote.pais)
    }

    @Test fun bandeiraTrocaDePaisERecarregaOsDados() {
        val a = Apoio.abrir(pais = null).get()
        tocar(a, "Continuar"); esperar(a, "Angola"); tocar(a, "🇦🇴"); esperar(a, "Agora não"); tocar(a, "Agora não")
        esperar(a, "Passaporte")
        tocar(a, "🇵🇹")
        // The wait checks Pacote.pais as well as the text, because Passaporte was already on
        // screen before the switch finished.
        esperar(a) { Pacote.pais == "PT" && textos(a).contains("Passaporte") }
        assertEquals("PT", Banco(ctx).config("pais", ""))
        assertEquals("lisboa", Cidades.getCidades().single().id)
        assertEquals("", Dados.nomeRota)  // o pacote PT vem sem `rota`
        assertTrue(Dados.paradas.isEmpty())
    }

    @Test fun idiomaMudaNaInicialEServidorSeConfiguraNaConta() {
        val a = Apoio.inicio()
        tocar(a, "Idioma"); tocar(a, "Español"); tocar(a, "Continuar")
        esperar(a, "Passaporte")
        // The chosen language is saved in config under idioma.
        assertEquals("es", Banco(ctx).config("idioma", ""))
        assertTrue(textos(a).contains(Idioma.t("seja_patrocinador")))  // "Sea patrocinador"

        tocar(a, "Conta")
        esperar(a, "Servidor online")
        Apoio.escrever(a, "Endereço do servidor", "http://127.0.0.1:9/")
        tocar(a, "Guardar endereço")
        esperar(a, "Servidor sem resposta")
        // The trailing slash is dropped before the address is stored, so base reads without it.
        assertEquals("http://127.0.0.1:9", Sincronizador(Banco(ctx)).base)
    }

    @Test fun semServidorOPaisMostraSemConexaoEOInicioUsaOsAssets() {
        // With no country and no server, the country screen shows sem_conexao, and shows it again
        // after a retry.
        val a = Apoio.abrir(pais = null, url = "http://127.0.0.1:9").get()
        tocar(a, "Continuar")
        esperar(a, Idioma.t("sem_conexao"))
        tocar(a, "Tentar de novo")
        esperar(a, Idioma.t("sem_conexao"))

        // With a country chosen but no server, start still reaches Passaporte using the assets:
        // nothing is stored locally, and the AO route name is loaded.
        val b = Apoio.abrir(url = "http://127.0.0.1:9").get()
        esperar(b, "Passaporte")
        assertFalse(Pacote.temLocal(ctx))
        assertEquals("Caminho de Ferro de Benguela", Dados.nomeRota)
    }

    @Test fun atualizarNaoBaixaDeNovoAMesmaVersaoELerPrefereOBaixado() {
        Pacote.escolher("PT")
        var chamadas = 0
        // A null result means success, and a callback count above 0 means data was downloaded; the
        // second call for the same package calls back 0 times.
        assertNull(Pacote.atualizar(ctx, servidor.url) { _, _ -> chamadas++ })
        assertTrue(chamadas > 0)
        assertTrue(Pacote.ler(ctx, "pais.json").contains("lisboa"))
        chamadas = 0
        assertNull(Pacote.atualizar(ctx, servidor.url) { _, _ -> chamadas++ })
        assertEquals(0, chamadas)
        // Back on AO, ler reads AO's pais.json, which does not mention lisboa.
        Pacote.escolher("AO")
        assertFalse(Pacote.ler(ctx, "pais.json").contains("lisboa"))
    }

    @Test fun provinciaComBuraco() {
        Pacote.escolher("AO")
        Provincias.carregar(ctx)
        val huambo = Provincias.porId("huambo")
        // contem takes longitude and then latitude, while provinciaDe takes latitude and then
        // longitude: the same Huambo point is passed in both orders.
        assertTrue(Provincias.contem(huambo, 15.739, -12.776))
        // This point, in the hole the test name refers to, is excluded by contem, and provinciaDe
        // finds no province for it at all.
        assertFalse(Provincias.contem(huambo, 15.15, -12.15))
        assertNull(Provincias.provinciaDe(-12.15, 15.15))
        assertEquals("benguela", Provincias.provinciaDe(-12.364, 13.536)?.id)
    }
}
