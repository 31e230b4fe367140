/*
 * Stand-in for the app's server, map part: the offline-map manifest (/api/mapa) and its two files
 * under /mapa/ with resumable Range downloads, plus a stand-in for the public OSRM servers Rota
 * calls (/route/v1/driving/… and /routed-{car|foot}/route/v1/driving/…). The tiles file is a
 * deterministic filler; ruas.bin is built here, once, in the layout Roteador.carregar reads, from
 * a few hard-coded named streets around Lobito, Benguela, Huambo and Luanda.
 */
package com.melnomex.caminheiro.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Mapa {
    /** A named polyline of [lat, lng] points; flags 1 = car, 2 = foot. */
    class Rua(val nome: String, val classe: Int, val flags: Int, vararg val pontos: Pair<Double, Double>)

    private val tiles = ByteArray(300_000) { i -> if (i < 7) "PMTiles"[i].code.toByte() else (i % 256 xor i / 256 % 256).toByte() }
    val ruas: ByteArray by lazy { construir(RUAS) }

    fun tratar(p: Pedido): Resposta? = when {
        p.e("GET", "api", "mapa") -> {
            if (p.q("pais").ifEmpty { "AO" } != "AO") throw Erro(404, "Ainda não há mapa offline de ${p.q("pais")}")
            json(obj("completo" to true, "arquivos" to JSONArray(listOf(
                obj("nome" to "angola.pmtiles", "bytes" to tiles.size), obj("nome" to "ruas.bin", "bytes" to ruas.size)))))
        }
        p.metodo == "GET" && p.partes.firstOrNull() == "mapa" && (p.partes.size == 2 || p.partes.size == 3 && p[1] == "AO") ->
            when (p.partes.last()) {
                "angola.pmtiles" -> parte(tiles, p)
                "ruas.bin" -> parte(ruas, p)
                else -> throw Erro(404, "Arquivo de mapa desconhecido")
            }
        // This and the next two routes imitate the public OSRM servers, but the stub does not
        // follow the road network as OSRM does. osrm() joins the given points with straight
        // segments, scales their great-circle length by 1.3 and divides by a fixed speed.
        p.e("GET", "route", "v1", "driving", "*") -> osrm(p[3], 13.9)
        p.e("GET", "routed-car", "route", "v1", "driving", "*") -> osrm(p[4], 13.9)
        p.e("GET", "routed-foot", "route", "v1", "driving", "*") -> osrm(p[4], 1.25)
        else -> null
    }

    /** The whole file, or with "Range: bytes=N-[M]" the part from N (206), or 416 past the end. */
    private fun parte(b: ByteArray, p: Pedido): Resposta {
        val tipo = "application/octet-stream"
        val m = p.intervalo?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
            ?: return Resposta(200, b, tipo, mapOf("Accept-Ranges" to "bytes"))
        val ini = m.groupValues[1].toLong()
        if (ini >= b.size) return Resposta(416, ByteArray(0), tipo, mapOf("Content-Range" to "bytes */${b.size}"))
        val fim = (m.groupValues[2].toLongOrNull() ?: (b.size - 1L)).coerceIn(ini, b.size - 1L)
        return Resposta(206, b.copyOfRange(ini.toInt(), fim.toInt() + 1), tipo,
            mapOf("Content-Range" to "bytes $ini-$fim/${b.size}", "Accept-Ranges" to "bytes"))
    }

    /** OSRM-shaped answer: straight line between consecutive points, × 1.3, at the given m/s. */
    private fun osrm(coords: String, velocidade: Double): Resposta {
        val pts = coords.split(';').map { par -> par.split(',').mapNotNull { it.trim().toDoubleOrNull() } }
        if (pts.size < 2 || pts.any { it.size != 2 || it[0] !in -180.0..180.0 || it[1] !in -90.0..90.0 })
            return json(obj("code" to "InvalidQuery", "message" to "Coordenadas inválidas: $coords"), 400)
        fun r1(x: Double) = (x * 10).roundToLong() / 10.0
        val legs = pts.zipWithNext { a, b ->
            val d = r1(haversine(a[1], a[0], b[1], b[0]) * 1.3); val t = r1(d / velocidade)
            obj("distance" to d, "duration" to t, "summary" to "", "steps" to JSONArray(listOf(
                obj("maneuver" to obj("type" to "depart", "location" to JSONArray(a)), "name" to "", "distance" to d, "duration" to t),
                obj("maneuver" to obj("type" to "arrive", "location" to JSONArray(b)), "name" to "", "distance" to 0, "duration" to 0))))
        }
        // Real OSRM returns an encoded polyline unless geometries=geojson is requested, and
        // includes steps only when steps=true. This stub ignores the query and always gives
        // GeoJSON coordinates and two unnamed steps per leg.
        val route = obj("distance" to r1(legs.sumOf { it.getDouble("distance") }), "duration" to r1(legs.sumOf { it.getDouble("duration") }),
            "geometry" to obj("type" to "LineString", "coordinates" to JSONArray(pts.map { JSONArray(it) })), "legs" to JSONArray(legs))
        // Real OSRM moves each waypoint onto the nearest road and reports that distance and the
        // road name. Here each waypoint stays where it was given, with distance 0 and an empty
        // name.
        return json(obj("code" to "Ok", "routes" to JSONArray(listOf(route)),
            "waypoints" to JSONArray(pts.map { obj("location" to JSONArray(it), "distance" to 0, "name" to "") })))
    }

    companion object {
        fun haversine(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
            val r = Math.PI / 180
            val h = sin((la2 - la1) * r / 2).pow(2) + cos(la1 * r) * cos(la2 * r) * sin((lo2 - lo1) * r / 2).pow(2)
            return 2 * 6371000 * asin(sqrt(h))
        }

        val RUAS = listOf(
            // Lobito, centre (-12.364, 13.536)
            Rua("Avenida da Independência", 2, 3, -12.3640 to 13.5280, -12.3642 to 13.5320, -12.3640 to 13.5360, -12.3638 to 13.5400, -12.3640 to 13.5440),
            Rua("Rua Cabral Moncada", 5, 3, -12.3600 to 13.5360, -12.3620 to 13.5361, -12.3640 to 13.5360, -12.3660 to 13.5359, -12.3680 to 13.5360),
            Rua("Rua do Porto", 5, 3, -12.3600 to 13.5320, -12.3600 to 13.5360, -12.3601 to 13.5400),
            Rua("Caminho da Restinga", 5, 2, -12.3601 to 13.5400, -12.3620 to 13.5401, -12.3638 to 13.5400),
            // Lobito to Benguela
            Rua("EN100", 2, 3, -12.3640 to 13.5280, -12.4000 to 13.5000, -12.4500 to 13.4700, -12.5000 to 13.4400, -12.5500 to 13.4150, -12.5700 to 13.4050),
            // Benguela, centre (-12.578, 13.405)
            Rua("Avenida Norton de Matos", 2, 3, -12.5700 to 13.4050, -12.5740 to 13.4051, -12.5780 to 13.4050, -12.5820 to 13.4049, -12.5860 to 13.4050),
            Rua("Rua Sacadura Cabral", 5, 3, -12.5780 to 13.3990, -12.5781 to 13.4020, -12.5780 to 13.4050, -12.5779 to 13.4080, -12.5780 to 13.4110),
            Rua("Rua Silva Porto", 5, 3, -12.5820 to 13.3990, -12.5820 to 13.4049, -12.5821 to 13.4110),
            // Huambo, centre (-12.776, 15.739)
            Rua("Avenida da República", 2, 3, -12.7760 to 15.7330, -12.7761 to 15.7360, -12.7760 to 15.7390, -12.7759 to 15.7420, -12.7760 to 15.7450),
            Rua("Rua José Martí", 5, 3, -12.7720 to 15.7390, -12.7740 to 15.7391, -12.7760 to 15.7390, -12.7780 to 15.7389, -12.7800 to 15.7390),
            Rua("Rua da Missão", 5, 3, -12.7720 to 15.7330, -12.7720 to 15.7360, -12.7720 to 15.7390),
            // Luanda, centre (-8.838, 13.234)
            Rua("Avenida 4 de Fevereiro", 2, 3, -8.8340 to 13.2280, -8.8360 to 13.2310, -8.8380 to 13.2340, -8.8400 to 13.2370, -8.8420 to 13.2400),
            Rua("Rua Major Kanhangulo", 5, 3, -8.8340 to 13.2400, -8.8360 to 13.2370, -8.8380 to 13.2340, -8.8400 to 13.2310, -8.8420 to 13.2280),
            Rua("Rua Rainha Ginga", 5, 3, -8.8340 to 13.2280, -8.8340 to 13.2340, -8.8340 to 13.2400),
        )

        /**
         * ruas.bin: header "TP", version 1, node/edge/shape counts; nodes (µdeg ints), CSR first-edge
         * ints, 20-byte edges, shape points, zero-ended names. Polyline ends and points shared by
         * two streets become nodes; the points between them become the edges' shape points.
         */
        fun construir(ruas: List<Rua>): ByteArray {
            fun micro(p: Pair<Double, Double>) = Math.round(p.first * 1e6).toInt() to Math.round(p.second * 1e6).toInt()
            val usos = ruas.flatMap { r -> r.pontos.map { micro(it) }.distinct() }.groupingBy { it }.eachCount()
            val nos = LinkedHashMap<Pair<Int, Int>, Int>()
            val formas = ArrayList<Pair<Int, Int>>()
            val nomes = ByteArrayOutputStream()
            class Aresta(val de: Int, val para: Int, val m: Float, val classe: Int, val flags: Int, val nF: Int, val iF: Int, val nome: Int)
            val arestas = ArrayList<Aresta>()
            for (r in ruas) {
                val nome = nomes.size().also { nomes.write(r.nome.toByteArray()); nomes.write(0) }
                val pts = r.pontos.map { micro(it) }
                var ini = 0
                for (i in 1 until pts.size) {
                    if (i < pts.size - 1 && usos.getValue(pts[i]) < 2) continue
                    val a = nos.getOrPut(pts[ini]) { nos.size }; val b = nos.getOrPut(pts[i]) { nos.size }
                    val m = (ini until i).sumOf { haversine(r.pontos[it].first, r.pontos[it].second, r.pontos[it + 1].first, r.pontos[it + 1].second) }
                    val iF = formas.size
                    formas.addAll(pts.subList(ini + 1, i))
                    arestas.add(Aresta(a, b, m.toFloat(), r.classe, r.flags, i - ini - 1, iF, nome))
                    arestas.add(Aresta(b, a, m.toFloat(), r.classe, r.flags or 4, i - ini - 1, iF, nome))
                    ini = i
                }
            }
            arestas.sortBy { it.de }
            val nomesB = nomes.toByteArray()
            val b = ByteBuffer.allocate(24 + nos.size * 8 + (nos.size + 1) * 4 + arestas.size * 20 + formas.size * 8 + nomesB.size)
                .order(ByteOrder.LITTLE_ENDIAN)
            b.put('T'.code.toByte()).put('P'.code.toByte()).put(0).put(0)
            b.putInt(1).putInt(nos.size).putInt(arestas.size).putInt(formas.size).putInt(0)
            nos.keys.forEach { (la, lo) -> b.putInt(la).putInt(lo) }
            var e = 0
            for (n in 0..nos.size) { while (e < arestas.size && arestas[e].de < n) e++; b.putInt(e) }
            arestas.forEach { b.putInt(it.para).putFloat(it.m).put(it.classe.toByte()).put(it.flags.toByte())
                .putShort(it.nF.toShort()).putInt(it.iF).putInt(it.nome) }
            formas.forEach { (la, lo) -> b.putInt(la).putInt(lo) }
            b.put(nomesB)
            return b.array()
        }
    }
}
