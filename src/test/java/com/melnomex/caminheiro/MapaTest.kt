package com.melnomex.caminheiro

import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.widget.RatingBar
import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.escrever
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapaTest {

    @Test fun mapaMostraOndeEstouETocarNumaProvinciaAbreAFichaComOsNegocios() {
        val a = Apoio.inicio()
        entrar(a)
        val nome = "Grelha ${System.nanoTime()}"
        val dados = JSONObject().put("provincia", "benguela").put("tipo", "comer").put("nome", nome)
            .put("localidade", "Catumbela").put("fotos", JSONArray().put("data:image/png;base64,iVBORw0KGgo="))
        assertEquals(null, a.sync.cadastrarComercio(dados).second)
        val arr = a.sync.comercios("benguela")!!
        // uma província com espaço no nome chega inteira ao servidor
        assertEquals(null, a.sync.cadastrarComercio(JSONObject(dados.toString()).put("provincia", "Cuanza Sul")).second)
        assertEquals(nome, a.sync.comercios("Cuanza Sul")!!.getJSONObject(0).getString("nome"))
        val comer = 2 + (0 until arr.length()).count { arr.getJSONObject(it).getString("tipo") == "comer" }
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = -12.364; longitude = 13.536; time = System.currentTimeMillis() })
        esperar(a) { a.posicao() != null }
        tocar(a, "Mapa")
        esperar(a, "Você está em: Benguela")
        tocarNoRotulo(vistas(a.window.decorView).filterIsInstance<AngolaView>().single(), Provincias.porId("benguela"))
        esperar(a, "Capital: Benguela")
        for (t in listOf("Área: 39827 km²", "Criada em: 1975", "Litoral com praias; o Lobito é o porto da linha.",
            "Ler mais", "Risco: normal", "Angola: precauções reforçadas.", "Fonte: Portal das Comunidades Portuguesas",
            "Atualizado em 2025-01-15 · consultado em 2025-02-01", "Limites: OpenStreetMap", "Onde ficar (1)",
            "Registar o meu negócio")) assertTrue(t, textos(a).contains(t))
        assertFalse(textos(a).any { it.contains("Resumo antigo") })
        esperar(a, "Onde comer ($comer)")
        tocar(a, "Onde comer")
        esperar(a, "$nome · Onde comer · Catumbela · negócio")
    }

    @Test fun procurarNaListaFiltraELimparMostraTodos() {
        val a = Apoio.inicio()
        a.telaProvincia("benguela")
        tocar(a, "Onde comer")
        assertTrue(textos(a).containsAll(listOf("Restinga Grill · Restaurante · Lobito", "Sabor da Praia · Restaurante · Benguela")))
        escrever(a, "Procurar", "LOBITO")
        assertTrue(textos(a).contains("Restinga Grill · Restaurante · Lobito"))
        assertFalse(textos(a).any { it.startsWith("Sabor da Praia") })
        escrever(a, "Procurar", "sabor")
        assertFalse(textos(a).any { it.startsWith("Restinga Grill") })
        escrever(a, "Procurar", "")
        assertTrue(textos(a).containsAll(listOf("Restinga Grill · Restaurante · Lobito", "Sabor da Praia · Restaurante · Benguela")))
    }

    @Test fun fichaDoLugarFixarMostraNaInicialEDesafixarTira() {
        val a = Apoio.inicio()
        assertFalse(textos(a).contains("Fixados"))
        a.telaProvincia("benguela")
        tocar(a, "Onde comer"); tocar(a, "Restinga Grill")
        for (t in listOf("Restaurante", "Peixe grelhado à beira-mar.", "Local: Lobito", "Horário: 12:00-22:00",
            "Cozinha: Marisco", "Preços: $$", "Wi-Fi · senha: restinga2025", "Fonte: OpenStreetMap", "Como chegar"))
            assertTrue(t, textos(a).contains(t))
        tocar(a, "Fixar")
        assertTrue(textos(a).contains("Desafixar"))
        tocar(a, "← Voltar")
        assertTrue(textos(a).containsAll(listOf("Fixados", "Restinga Grill")))
        tocar(a, "Restinga Grill")
        tocar(a, "Desafixar")
        assertTrue(textos(a).contains("Fixar"))
        tocar(a, "← Voltar")
        assertFalse(textos(a).contains("Fixados"))
        assertFalse(textos(a).contains("Restinga Grill"))
    }

    @Test fun avaliacaoSemContaERecusadaEComContaApareceDepoisDeRecarregar() {
        val a = Apoio.inicio()
        a.telaLugar(Provincias.lugares.first { it.id == "ao:benguela:sabor-da-praia" })
        esperar(a, "Nota média")
        val antes = textos(a).first { it.startsWith("Nota média") }
        avaliar(a, 4, "Sem conta")
        esperar(a, "É preciso entrar na conta")

        entrar(a)
        val texto = "Caseira e boa ${System.nanoTime()}"
        avaliar(a, 5, texto)
        esperar(a, "★★★★★ $texto\nAna Mapa · ")
        assertFalse(textos(a).any { it.contains("É preciso entrar") })
        assertEquals(0f, vistas(a.window.decorView).filterIsInstance<RatingBar>().single().rating)
        assertTrue(textos(a).any { it.startsWith("Nota média") && it != antes })
    }

    @Test fun semServidorAsAvaliacoesAvisamEPublicarFalha() {
        val a = Apoio.abrir(url = "http://127.0.0.1:9").get()
        esperar(a, "Passaporte")
        a.telaLugar(Provincias.lugares.first { it.id == "ao:lobito:restinga-grill" })
        esperar(a, "Sem ligação: as avaliações não foram carregadas.")
        avaliar(a, 3, "x")
        esperar(a, "Sem conexão com o servidor. Para comentar é preciso internet.")
    }

    @Test fun avaliarRecusaNotaForaDe1a5() {
        val a = Apoio.inicio()
        entrar(a)
        for (n in listOf(0, 6)) assertEquals("A nota deve ser um número inteiro de 1 a 5", a.sync.avaliar("ao:x", n, "x"))
    }

    @Test fun lugarDeDoComercianteResolveAsFotosSobABaseEUsaACategoriaDoTipo() {
        val o = JSONObject().put("id", "com1").put("tipo", "loja").put("nome", "Loja").put("provincia", "huambo")
            .put("lat", JSONObject.NULL).put("fotos", JSONArray().put("/fotos/1.png").put("/fotos/2.png"))
        val l = Provincias.lugarDe(o, true, "http://srv")
        assertEquals("http://srv/fotos/1.png", l.foto!!.url)
        assertEquals(listOf("http://srv/fotos/2.png"), l.fotosExtras)
        assertEquals("Comércio e lembranças", l.categoria)
        assertTrue(l.doComerciante)
        assertEquals(null, l.lat)
        val semFotos = Provincias.lugarDe(JSONObject(o.toString()).put("categoria", "Artesanato").apply { remove("fotos") })
        assertEquals("Artesanato", semFotos.categoria)
        assertEquals(null, semFotos.foto)
    }

    private fun entrar(a: MainActivity) {
        val j = JSONObject().put("nome", "Ana Mapa").put("email", "mapa${System.nanoTime()}@ex.ao").put("senha", "segredo12")
        a.banco.entrar(a.sync.cadastrar(j).first!!)
    }

    private fun avaliar(a: MainActivity, nota: Int, texto: String) {
        vistas(a.window.decorView).filterIsInstance<RatingBar>().single().rating = nota.toFloat()
        escrever(a, "Comentário", texto)
        tocar(a, "Publicar")
    }

    /** Toca (desce e sobe) no rótulo de [p], projetado como a AngolaView o projeta em Angola. */
    private fun tocarNoRotulo(v: AngolaView, p: Provincia) {
        val pts = Provincias.lista.flatMap { q -> q.contorno.flatMap { it[0] } }
        val x0 = pts.minOf { it[0] }; val x1 = pts.maxOf { it[0] }; val y0 = pts.minOf { it[1] }; val y1 = pts.maxOf { it[1] }
        val cos = Math.cos(Math.toRadians(-12.0)); val pad = 14 * v.resources.displayMetrics.density
        val esc = minOf((v.width - 2 * pad) / ((x1 - x0) * cos), (v.height - 2 * pad) / (y1 - y0))
        val x = (v.width - (x1 - x0) * cos * esc) / 2 + (p.rotulo.first - x0) * cos * esc
        val y = pad + (y1 - p.rotulo.second) * esc
        for (acao in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            v.onTouchEvent(MotionEvent.obtain(0, 0, acao, x.toFloat(), y.toFloat(), 0))
        Apoio.idle()
    }
}
