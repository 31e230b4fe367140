/*
 * Robolectric tests for the offline map download, routing from the downloaded ruas.bin, the
 * how-to-get-there screen and the app update offer. Some tests use the shared Apoio.servidor;
 * others start a throwaway HttpServer through servir that returns fixed bodies. Rota's server
 * addresses, MapaOffline.baixando and the chosen country are global, so repor resets them after
 * each test; otherwise a later test could route to a stopped server or find a download still
 * marked as running.
 */
package com.melnomex.caminheiro

import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.servidor
import com.melnomex.caminheiro.Apoio.textos
import com.melnomex.caminheiro.Apoio.tocar
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapaOfflineTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Read straight from the server the first time a test uses it; it is the reference that
     * downloaded bytes are compared against.
     */
    private val ruasServidor by lazy { URL(servidor.url + "/mapa/ruas.bin").readBytes() }

    @After fun repor() {
        Rota.servidorCarro = "https://router.project-osrm.org"
        Rota.servidorPassos = "https://routing.openstreetmap.de"
        MapaOffline.baixando = false
        Pacote.escolher("AO")
    }

    /** Um servidor mínimo que responde [corpo] (do caminho pedido) a tudo; devolve o endereço e o servidor. */
    private fun servir(corpo: (String) -> String): Pair<String, HttpServer> {
        // Port 0 lets the system pick a free port, and the address built below reads that port
        // back.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { t ->
            val b = corpo(t.requestURI.path).toByteArray()
            // The length is set from the body before writing, so each reply is a complete body of
            // fixed size.
            t.sendResponseHeaders(200, b.size.toLong()); t.responseBody.use { it.write(b) }
        }
        s.start()
        return "http://127.0.0.1:${s.address.port}" to s
    }

    /**
     * idle runs after the fix is simulated, so the activity has the position before the next step.
     */
    private fun posicionar(a: MainActivity, lat: Double, lng: Double) =
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }).also { Apoio.idle() }

    @Test fun mapaOfflineBaixaComProgressoEApaga() {
        val a = Apoio.inicio()
        tocar(a, "Mapa offline")
        esperar(a, "Tiles: não · Ruas: não · 0,0 MB")
        tocar(a, "Baixar")
        esperar(a, "Mapa offline pronto.")
        // The expected total is 300_000 bytes plus the size of ruas.bin; both counters read this
        // total at the end.
        val total = 300_000 + ruasServidor.size
        assertTrue(textos(a).contains("$total / $total bytes"))
        assertTrue(textos(a).contains("Tiles: sim · Ruas: sim · 0,3 MB"))
        assertTrue(MapaOffline.pronto(a))
        assertArrayEquals(ruasServidor, MapaOffline.arquivo(a, "ruas.bin").readBytes())
        tocar(a, "Apagar")
        assertTrue(textos(a).contains("Tiles: não · Ruas: não · 0,0 MB"))
        assertFalse(MapaOffline.pronto(a))
    }

    @Test fun comoChegarOnlineEOfflineAMaisRapidaPrimeiro() {
        Rota.servidorCarro = servidor.url; Rota.servidorPassos = servidor.url
        val a = Apoio.inicio()
        a.telaComoChegar("Benguela", -12.578, 13.405)
        // Without a fix, the screen asks for location instead of asking for routes.
        assertTrue(textos(a).contains("Sem posição: ligue a localização."))

        posicionar(a, -12.364, 13.536)
        a.telaComoChegar("Benguela", -12.578, 13.405)
        esperar(a, "A pé ·")
        var linhas = textos(a).filter { it.startsWith("De carro ·") || it.startsWith("A pé ·") }
        assertEquals(2, linhas.size)
        // The car line comes first when it is faster; both routes measure 36,0 km here.
        assertTrue(linhas[0], linhas[0].matches(Regex("De carro · 36,0 km · \\d+ min")))
        assertTrue(linhas[1], linhas[1].matches(Regex("A pé · 36,0 km · \\d+ h \\d\\d min")))

        // um carro mais lento (10 h) do que a pé passa para trás
        val (lento, s) = servir { """{"code":"Ok","waypoints":[],"routes":[{"distance":40000,"duration":36000,"geometry":{"coordinates":[]}}]}""" }
        Rota.servidorCarro = lento
        a.telaComoChegar("Benguela", -12.578, 13.405)
        esperar(a, "A pé ·")
        // The stub stops only after the screen has shown its result.
        s.stop(0)
        assertEquals(listOf("A pé", "De carro · 40,0 km · 10 h 00 min"),
            textos(a).filter { it.startsWith("De carro ·") || it.startsWith("A pé ·") }.map { if (it.startsWith("A pé")) "A pé" else it })

        // Sem servidores de rotas nem mapa: nada; com o mapa baixado: pelo mapa offline.
        Rota.servidorCarro = "http://127.0.0.1:9"; Rota.servidorPassos = "http://127.0.0.1:9"
        a.telaComoChegar("Benguela", -12.578, 13.405)
        esperar(a, "Sem rota: não há ligação nem mapa offline.")
        // null means the map download succeeded; from then on, routes come from ruas.bin and are
        // marked (mapa offline).
        assertNull(MapaOffline.baixar(a, servidor.url) { _, _ -> })
        a.telaComoChegar("Benguela", -12.578, 13.405)
        esperar(a, "A pé ·")
        linhas = textos(a).filter { it.startsWith("De carro ·") || it.startsWith("A pé ·") }
        assertEquals(2, linhas.size)
        assertTrue(linhas[0], linhas[0].matches(Regex("De carro · \\d+,\\d km · \\d+ min \\(mapa offline\\)")))
        assertTrue(linhas[1], linhas[1].matches(Regex("A pé · \\d+,\\d km · \\d+ h \\d\\d min \\(mapa offline\\)")))
    }

    @Test fun atualizacaoOferecidaPedePermissaoEEntregaOApkAoInstalador() {
        val c = Apoio.abrir()
        val a = c.get()
        // The default server offers version 1.1, shown with its size of 0,2 MB.
        esperar(a, "Nova versão 1.1")
        assertTrue(textos(a).contains("0,2 MB"))
        tocar(a, "Atualizar")
        // Without permission to install, the first tap opens the settings screen for unknown
        // sources instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)

        // With permission granted, the second tap downloads the APK and commits it to one install
        // session for this package.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        tocar(a, "Atualizar")
        // Sob o Robolectric o commit termina logo, sem estado: o recetor mostra-o
        esperar(a, "A atualização não terminou: cancelada")
        assertTrue(textos(a).contains("A baixar… 100%"))
        val sessoes = a.packageManager.packageInstaller.allSessions
        assertEquals(1, sessoes.size)
        assertEquals(a.packageName, sessoes[0].appPackageName)

        // A simulated success broadcast on the INSTALACAO action makes the receiver show
        // Atualizado.
        a.sendBroadcast(Intent("com.melnomex.caminheiro.INSTALACAO").setPackage(a.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        esperar(a, "Atualizado.")
        // The receiver is registered once, and destroying the activity unregisters it, so the
        // count goes from 1 to 0.
        val ouvintes = { shadowOf(ctx).registeredReceivers.count { it.intentFilter.hasAction("com.melnomex.caminheiro.INSTALACAO") } }
        assertEquals(1, ouvintes())
        c.destroy()
        assertEquals(0, ouvintes())
    }

    @Test fun baixarRetomaDescartaParteMaiorRecusaSegundaVezEPaisSemMapa() {
        // The partial file sits next to the final file, with the .parte suffix.
        val ruas = MapaOffline.arquivo(ctx, "ruas.bin")
        val parte = MapaOffline.arquivo(ctx, "ruas.bin.parte")
        // retoma: os 1000 bytes já guardados ficam e o resto vem com Range
        parte.writeBytes(ByteArray(1000) { 7 })
        // The 1000 bytes of 7 already in .parte are kept, the rest is fetched and appended, and
        // .parte is gone once ruas.bin is complete.
        assertNull(MapaOffline.baixar(ctx, servidor.url) { _, _ -> })
        val r = ruas.readBytes()
        assertEquals(ruasServidor.size, r.size)
        assertTrue(r.copyOfRange(0, 1000).all { it == 7.toByte() })
        assertArrayEquals(ruasServidor.copyOfRange(1000, r.size), r.copyOfRange(1000, r.size))
        assertFalse(parte.exists())
        // uma parte maior do que o manifesto diz é deitada fora
        ruas.delete()
        // A partial file 10 bytes longer than the size the manifest gives is discarded, and the
        // whole file is downloaded again.
        parte.writeBytes(ByteArray(ruasServidor.size + 10))
        assertNull(MapaOffline.baixar(ctx, servidor.url) { _, _ -> })
        assertArrayEquals(ruasServidor, ruas.readBytes())
        // um ficheiro mais curto do que o manifesto diz: pára na primeira vez, sem recomeçar
        var pedidos = 0
        // The manifest promises 100 bytes, but file requests get 50 until the fourth. pedidos == 1
        // shows that baixar reports the file as incomplete after one short reply and does not
        // retry.
        val (curto, s) = servir { c -> if (c == "/api/mapa") """{"completo":true,"arquivos":[{"nome":"ruas.bin","bytes":100}]}"""
            else "x".repeat(if (++pedidos > 3) 100 else 50) }
        try { assertEquals("O arquivo do mapa veio incompleto. Tente de novo.", MapaOffline.baixar(ctx, curto) { _, _ -> }) } finally { s.stop(0) }
        assertEquals(1, pedidos)

        // While baixando is true, a second download is refused at once.
        MapaOffline.baixando = true
        assertEquals("O mapa já está a ser baixado.", MapaOffline.baixar(ctx, servidor.url) { _, _ -> })
        MapaOffline.baixando = false

        // PT has no map on the server, so baixar returns this message and nothing is marked ready.
        Pacote.escolher("PT")
        assertEquals("O mapa offline ainda não está disponível no servidor.", MapaOffline.baixar(ctx, servidor.url) { _, _ -> })
        assertFalse(MapaOffline.pronto(ctx))
    }

    @Test fun roteadorPassosRuaPertoECabecalho() {
        // The server's ruas.bin is written straight into filesDir, without baixar.
        val f = File(ctx.filesDir, "ruas.bin").apply { writeBytes(ruasServidor) }
        // rotaJson takes "lng,lat;lng,lat": 13.536,-12.364 is the same point the bridge sends as
        // -12.364,13.536.
        val rota = JSONObject(Roteador.rotaJson(f, "car", "13.536,-12.364;13.405,-12.578")!!).getJSONArray("routes").getJSONObject(0)
        val passos = rota.getJSONArray("legs").getJSONObject(0).getJSONArray("steps")
        val s = (0 until passos.length()).map { passos.getJSONObject(it) }
        // Four steps: depart, two slight-left turns, and arrive with an empty name and no
        // modifier.
        assertEquals(listOf("Avenida da Independência", "EN100", "Avenida Norton de Matos", ""), s.map { it.getString("name") })
        assertEquals(listOf("depart", "turn", "turn", "arrive"), s.map { it.getJSONObject("maneuver").getString("type") })
        assertEquals(listOf("", "slight left", "slight left", ""), s.map { it.getJSONObject("maneuver").optString("modifier") })

        val perto = JSONObject(Roteador.ruaPerto(f, -12.3650, 13.5362)!!)
        assertEquals("Avenida da Independência", perto.getString("rua"))
        // For this point the reply gives m as 113 along with the street name.
        assertEquals(113, perto.getInt("m"))
        assertNull(Roteador.ruaPerto(f, -12.3700, 13.5200))  // ~1 km do nó mais perto

        // The first two bytes are replaced with XX, so carregar rejects the file and rotaJson
        // returns null.
        val mau = File(ctx.filesDir, "mau.bin").apply { writeBytes("XX".toByteArray() + ruasServidor.copyOfRange(2, ruasServidor.size)) }
        assertFalse(Roteador.carregar(mau))
        assertNull(Roteador.rotaJson(mau, "car", "13.536,-12.364;13.405,-12.578"))
    }

    @Test fun rotaCarroRecusaRotaMaisCurtaQueARetaEPontoLongeDaViaETempo() {
        var distancia = 40000.0; var desvio = 0.0
        // The body is built on each request from the current distancia and desvio, so the test
        // changes the reply between calls.
        val (url, s) = servir {
            """{"code":"Ok","waypoints":[{"distance":$desvio},{"distance":0}],"routes":[{"distance":$distancia,"duration":2400,
               "geometry":{"coordinates":[[13.536,-12.364],[13.405,-12.578]]}}]}"""
        }
        try {
            Rota.servidorCarro = url
            // pontos holds (lat, lng) pairs, reversed from the lng,lat order of the reply's
            // coordinates.
            val r = Rota.carro(-12.364, 13.536, -12.578, 13.405)!!
            assertEquals(listOf(-12.364 to 13.536, -12.578 to 13.405), r.pontos)
            distancia = 20000.0  // a reta tem ~27,7 km
            // A 20 km route between points about 27.7 km apart in a straight line is rejected, so
            // carro returns null.
            assertNull(Rota.carro(-12.364, 13.536, -12.578, 13.405))
            distancia = 40000.0; desvio = 5001.0
            // The first waypoint now lies 5001 m from the road, and the route is rejected again.
            assertNull(Rota.carro(-12.364, 13.536, -12.578, 13.405))
        } finally { s.stop(0) }
        // 3599 s is 59.98 min, shown as 59 min with no hours; 3725 s is 1 h 2 min 5 s, shown with
        // two-digit minutes as 1 h 02 min.
        assertEquals("59 min", Rota.tempo(3599.0))
        assertEquals("1 h 02 min", Rota.tempo(3725.0))
    }

    @Test fun procurarNaoOfereceVersaoQueNaoEMaisNova() {
        var codigo = 2
        val (url, s) = servir { """{"versionCode":$codigo,"versionName":"x"}""" }
        try {
            // versionCode 2 is offered, while versionCode 1 returns null.
            assertNotNull(Atualizador.procurar(ctx, url))
            codigo = 1
            assertNull(Atualizador.procurar(ctx, url))
        } finally { s.stop(0) }
    }
}
