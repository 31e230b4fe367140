/*
 * Finds routes offline over a road graph read from a memory-mapped binary file and returns them as
 * OSRM-style JSON, and also looks up the nearest street name. Every public call goes through
 * carregar first, which sets the shared state: the mapped buffer, the section offsets and a sorted
 * cell index over node coordinates. maisPerto snaps a coordinate to a graph node through that
 * index. rotaJson runs A* with travel time in seconds as the cost, then rebuilds the geometry from
 * edge shapes and groups the edges into named steps with turn modifiers.
 */
package com.melnomex.caminheiro

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Roteamento offline (A*) sobre um grafo de vias mapeado em memória.
 * O arquivo é mapeado uma vez e reaproveitado enquanto caminho e tamanho não mudarem.
 */
object Roteador {

    /**
     * Cells are 1/CEL degree wide; cel and maisPerto both multiply by this before flooring.
     */
    private const val CEL = 100.0 // células de 0,01 grau
    /**
     * Sorted keys of (cell << 32) | node, so all nodes of one cell sit next to each other, ordered
     * by node index.
     */
    private lateinit var celChave: LongArray

    private var dados: ByteBuffer? = null
    /**
     * Cache key made of the path followed by the file length; a different length forces a remap.
     */
    private var arquivo = ""

    private var numNos = 0
    private var numArestas = 0
    /**
     * Byte offsets where each section starts, derived in carregar from the header counts.
     */
    private var offNos = 0
    private var offPrim = 0
    private var offArestas = 0
    private var offFormas = 0
    private var offNomes = 0

    /** One route step: its name, summed metres and seconds, and its edge index range. */
    private data class Trecho(val nome: String, var metros: Double, var seg: Double, val ini: Int, var fim: Int)

    /** km/h por classe de via. */
    private val VEL_CARRO = floatArrayOf(
        80f, 70f, 50f, 45f, 35f, 25f, 20f, 12f, 8f, 12f, 20f,
        50f, 45f, 40f, 35f, 30f, 5f, 5f, 5f, 5f, 5f, 5f
    )
    private const val VEL_PE = 4.5f // km/h

    /**
     * Synchronized so two callers never rebuild the offsets and index at the same time; returns
     * false on a missing file, a bad header or any exception. An exception also drops the mapped
     * buffer, whose offsets may already be overwritten, so the next call maps its file again.
     */
    @Synchronized
    fun carregar(f: File): Boolean {
        if (!f.exists()) return false
        if (dados != null && arquivo == f.path + f.length()) return true
        return runCatching {
            val ch = RandomAccessFile(f, "r").channel
            val b = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size())
                .order(ByteOrder.LITTLE_ENDIAN)
            // Closing the channel does not invalidate a mapping, so the buffer stays readable.
            ch.close()
            // Bytes 0–1 must be 'T','P' and the int at offset 4 must be 1; the counts follow at 8,
            // 12 and 16, and node records start at 24.
            if (b.get(0).toInt() != 'T'.code || b.get(1).toInt() != 'P'.code ||
                b.getInt(4) != 1
            ) return false
            numNos = b.getInt(8); numArestas = b.getInt(12)
            val numFormas = b.getInt(16)
            offNos = 24
            // Layout: 8-byte nodes (lat and lng as microdegree ints), then numNos+1 ints of edge
            // start indices, 20-byte edges, 8-byte shape points, then zero-terminated names.
            offPrim = offNos + numNos * 8
            offArestas = offPrim + (numNos + 1) * 4
            offFormas = offArestas + numArestas * 20
            offNomes = offFormas + numFormas * 8
            // índice de células: (cel << 32) | nó, ordenado; lookup por binarySearch
            val a = LongArray(numNos)
            for (i in 0 until numNos) {
                val lat = b.getInt(offNos + i * 8) / 1e6
                val lng = b.getInt(offNos + i * 8 + 4) / 1e6
                a[i] = (cel(lat, lng) shl 32) or i.toLong()
            }
            a.sort()
            celChave = a
            dados = b; arquivo = f.path + f.length()
            true
        }.getOrElse { dados = null; false }
    }

    /**
     * Example: lat -23.554 and lng -46.637 give floor -2356 + 20000 = 17644 and floor -4664 +
     * 50000 = 45336, so the key is 17644*100000 + 45336 = 1764445336; the offsets keep both parts
     * non-negative for valid coordinates.
     */
    private fun cel(lat: Double, lng: Double): Long =
        (floor(lat * CEL).toLong() + 20000) * 100000 +
                (floor(lng * CEL).toLong() + 50000)

    private fun lat(i: Int) = dados!!.getInt(offNos + i * 8) / 1e6
    private fun lng(i: Int) = dados!!.getInt(offNos + i * 8 + 4) / 1e6
    /**
     * The edges of node i are the indices prim(i) until prim(i+1); the extra trailing entry makes
     * this work for the last node.
     */
    private fun prim(i: Int) = dados!!.getInt(offPrim + i * 4)

    /**
     * Edge record: target node at +0, length in metres as a float at +4, road class at +8, flag
     * bits at +9 (1 car, 2 other profiles, 4 reversed shape), shape count at +10, first shape
     * index at +12, name offset at +16.
     */
    private fun para(e: Int) = dados!!.getInt(offArestas + e * 20)
    private fun metros(e: Int) = dados!!.getFloat(offArestas + e * 20 + 4)
    private fun classe(e: Int) = dados!!.get(offArestas + e * 20 + 8).toInt() and 0xFF
    private fun flags(e: Int) = dados!!.get(offArestas + e * 20 + 9).toInt() and 0xFF
    private fun nForma(e: Int) = dados!!.getShort(offArestas + e * 20 + 10).toInt() and 0xFFFF
    private fun iForma(e: Int) = dados!!.getInt(offArestas + e * 20 + 12)
    private fun nomeIdx(e: Int) = dados!!.getInt(offArestas + e * 20 + 16)

    /**
     * Reads UTF-8 bytes from the names section until a zero byte or the buffer end; a negative
     * index means no name and gives an empty string.
     */
    private fun nome(idx: Int): String {
        if (idx < 0) return ""
        var p = offNomes + idx; val os = ByteArrayOutputStream()
        while (p < dados!!.limit()) { val c = dados!!.get(p); if (c == 0.toByte()) break; os.write(c.toInt()); p++ }
        return os.toString("UTF-8")
    }

    /**
     * Distance in metres by an equirectangular approximation on a 6,371 km sphere, with longitude
     * scaled by the cosine of the mean latitude.
     */
    private fun distM(laA: Double, loA: Double, laB: Double, loB: Double): Double {
        val rad = PI / 180
        return 6371000 * hypot((loB - loA) * rad * cos((laA + laB) / 2 * rad), (laB - laA) * rad)
    }

    /** Nó mais próximo da coord que tenha arestas do modo (1=carro, 2=demais perfis). -1 se nada perto. */
    private fun maisPerto(la: Double, lo: Double, modo: Int): Int {
        // Searches square rings of cells around the query cell; ring 0 is the cell itself and ring
        // 3 reaches three cells out.
        val ci = floor(la * CEL).toLong(); val cj = floor(lo * CEL).toLong()
        var melhor = -1; var melhorD = Double.MAX_VALUE
        for (anel in 0..3) {
            for (di in -anel..anel) for (dj in -anel..anel) {
                // Keeps only the cells on the border of the current ring, so each cell is visited
                // once.
                if (maxOf(abs(di), abs(dj)) != anel) continue
                val key = (ci + di + 20000) * 100000 + (cj + dj + 50000)
                // range = primeiro elemento ≥ (key<<32) até o que vier com mesmo key
                var ix = celChave.binarySearch(key shl 32); if (ix < 0) ix = -ix - 1
                // Searching for key << 32 (node 0) gives either a hit or the insertion point,
                // which is the first entry of that cell; the loop stops at the first entry of a
                // different cell.
                while (ix < celChave.size && (celChave[ix] ushr 32) == key) {
                    val no = (celChave[ix] and 0xFFFFFFFFL).toInt(); ix++
                    for (ei in prim(no) until prim(no + 1)) {
                        // A node counts only if one of its outgoing edges has a bit of modo set;
                        // modo 3 accepts either profile.
                        if (flags(ei) and modo == 0) continue
                        val d = distM(la, lo, lat(no), lng(no))
                        if (d < melhorD) { melhorD = d; melhor = no }
                        break // uma aresta do modo já prova acessibilidade
                    }
                }
            }
            // Once a candidate exists, the search stops after ring 1 or a later ring, so a nearer
            // node just across a cell border is still compared.
            if (melhor >= 0 && anel >= 1) return melhor
        }
        return melhor
    }

    /** Geocodifica offline: nome da rua MAIS PRÓXIMA da coord (até 200 m), 100% local. */
    fun ruaPerto(f: File, la: Double, lo: Double): String? {
        // Returns JSON {rua, m}, or null when loading fails, when no node lies within three rings,
        // when the node is over 200 m away, or when neither it nor its neighbours has a named
        // edge.
        if (!carregar(f)) return null
        val idx = maisPerto(la, lo, 3) // qualquer aresta navegável
        if (idx < 0) return null
        val d = distM(la, lo, lat(idx), lng(idx))
        if (d > 200) return null
        var rua = nomeDe(idx) // 1) arestas do próprio nó
            ?: run { for (e in prim(idx) until prim(idx + 1)) { val n = nomeDe(para(e)); if (n != null) return@run n } ; null } // 2) arestas dos nós vizinhos
            ?: return null
        return JSONObject().put("rua", rua).put("m", d.roundToInt()).toString()
    }

    /**
     * First non-blank name among the node's outgoing edges, in edge order.
     */
    private fun nomeDe(no: Int): String? {
        for (e in prim(no) until prim(no + 1)) { val nm = nome(nomeIdx(e)); if (nm.isNotBlank()) return nm }
        return null
    }

    /** Devolve no formato OSRM (routes[0] com geometry GeoJSON + legs/steps), ou null. */
    fun rotaJson(f: File, perfil: String, coords: String): String? {
        if (!carregar(f)) return null
        // Input is "lng,lat;lng,lat" with longitude first; only the first two pairs are used, and
        // a malformed number throws.
        val pares = coords.split(";").map { it.split(",").map { x -> x.toDouble() } }
        val carro = perfil == "car"
        val modo = if (carro) 1 else 2
        val oLat = pares[0][1]; val oLng = pares[0][0]
        val dLat = pares[1][1]; val dLng = pares[1][0]
        val origem = maisPerto(oLat, oLng, modo)
        val destino = maisPerto(dLat, dLng, modo)
        if (origem < 0 || destino < 0) return null

        val custo = FloatArray(numNos) { Float.POSITIVE_INFINITY }
        val arestaAntes = IntArray(numNos) { -1 }
        val pai = IntArray(numNos) { -1 }
        // fila de prioridade: packed (f<<32 | no) ordenado = f crescente
        var fila = LongArray(1 shl 16); var nFila = 0
        fun push(v: Long) {
            if (nFila == fila.size) fila = fila.copyOf(fila.size * 2)
            var i = nFila++; fila[i] = v
            while (i > 0) { val p = (i - 1) / 2; if (fila[p] <= fila[i]) break
                val t = fila[p]; fila[p] = fila[i]; fila[i] = t; i = p }
        }
        fun pop(): Long { val r = fila[0]; fila[0] = fila[--nFila]; var i = 0
            while (true) { var m = i; if (2*i+1 < nFila && fila[2*i+1] < fila[m]) m = 2*i+1
                if (2*i+2 < nFila && fila[2*i+2] < fila[m]) m = 2*i+2
                if (m == i) break; val t = fila[m]; fila[m] = fila[i]; fila[i] = t; i = m }
            return r }
        val latD = lat(destino); val lngD = lng(destino)
        // velocidade máxima em m/s, para a heurística não superestimar
        val hMax = ((if (carro) VEL_CARRO.max() else VEL_PE) / 3.6f).toDouble()
        // The origin enters with estimate 0; each heap key is the cost so far plus the
        // straight-line time to the destination.
        custo[origem] = 0f; push((0f.toBits().toLong() shl 32) or origem.toLong())

        var achou = false
        var iter = 0
        // The search stops when the heap empties or after 3,000,000 pops; if the destination was
        // not reached, the result is null.
        while (nFila > 0 && iter++ < 3_000_000) {
            val item = fila[0]; pop()
            val no = (item and 0xFFFFFFFFL).toInt()
            // The destination is accepted when it is popped, not when it is first reached.
            if (no == destino) { achou = true; break }
            val g = Float.fromBits((item ushr 32).toInt())
            // The upper bits hold cost plus heuristic at push time, so subtracting this node's
            // heuristic recovers that cost; if it exceeds the current best by more than 0.01 s, a
            // cheaper entry was pushed later and this one is skipped.
            if (g - (distM(lat(no), lng(no), latD, lngD) / hMax).toFloat() > custo[no] + 0.01f) continue // entrada velha
            for (e in prim(no) until prim(no + 1)) {
                if (flags(e) and modo == 0) continue
                val v = para(e)
                val vel = if (carro) VEL_CARRO[classe(e).coerceIn(0, VEL_CARRO.size - 1)] else VEL_PE
                // Travel time in seconds: a 100 m edge of class 0 at 80 km/h takes 100 / 22.22 ≈
                // 4.5 s. Classes outside the table are clamped to its ends.
                val c = custo[no] + metros(e) / (vel / 3.6f)
                if (c < custo[v]) {
                    // pai and arestaAntes keep the best predecessor node and edge, for rebuilding
                    // the path.
                    custo[v] = c; arestaAntes[v] = e; pai[v] = no
                    val h = (distM(lat(v), lng(v), latD, lngD) / hMax).toFloat()
                    push(((c + h).toBits().toLong() shl 32) or v.toLong())
                }
            }
        }
        if (!achou) return null

        // reconstrói arestas + recheia a geometria seguindo as formas
        var n = destino; val arestas = ArrayList<Int>()
        // Follows predecessors back from the destination; when origin and destination are the same
        // node, the list stays empty.
        while (n != origem) { arestas.add(arestaAntes[n]); n = pai[n] }
        arestas.reverse()

        val coordsArr = JSONArray(); val steps = ArrayList<Trecho>()
        var totM = 0.0; var totS = 0.0
        // passoMudou[k] is the index in coordsArr of the point where edge k starts.
        val passoMudou = IntArray(arestas.size)
        for ((k, e) in arestas.withIndex()) {
            val v = para(e)
            val vel = if (carro) VEL_CARRO[classe(e).coerceIn(0, VEL_CARRO.size - 1)] else VEL_PE
            val m = metros(e).toDouble(); totM += m; val s = m / (vel / 3.6)
            totS += s
            // The origin point is written once; each edge then appends its shape points and its
            // end node.
            if (k == 0) coordsArr.put(ponto(lat(origem), lng(origem)))
            passoMudou[k] = coordsArr.length() - 1
            val nF = nForma(e); val iF = iForma(e); val inv = flags(e) and 4 != 0
            for (i in 0 until nF) {
                // Flag bit 4 walks the shared shape points backwards, for edges that run against
                // the stored order.
                val fi = if (inv) iF + nF - 1 - i else iF + i
                coordsArr.put(ponto(dados!!.getInt(offFormas + fi*8) / 1e6, dados!!.getInt(offFormas + fi*8 + 4) / 1e6))
            }
            coordsArr.put(ponto(lat(v), lng(v)))
            val nm = nome(nomeIdx(e))
            // Consecutive edges with the same name merge into one step, adding to its distance and
            // time and moving its end index.
            if (steps.isNotEmpty() && steps.last().nome == nm) {
                steps.last().metros += m; steps.last().seg += s; steps.last().fim = k
            } else steps.add(Trecho(nm, m, s, k, k))
        }
        // ponto de manobra = início da aresta do passo; rumo entrada→saída
        val stepsArr = JSONArray()
        for ((k, st) in steps.withIndex()) {
            val i = passoMudou[st.ini]
            // Bearings of the segments leaving and entering the step's start point; the indices
            // are clamped, so at the first point rumoAntes uses the same point twice.
            val rumoDepois = rumo(coordsArr, i, minOf(i + 1, coordsArr.length() - 1))
            val rumoAntes = rumo(coordsArr, maxOf(i - 1, 0), i)
            // Normalises the turn to [-180, 180): a bearing of 90° before and 0° after gives (0 -
            // 90 + 540) % 360 - 180 = -90, a left turn.
            var ang = (rumoDepois - rumoAntes + 540) % 360 - 180
            val modif = when {
                k == 0 -> null
                abs(ang) < 25 -> "straight"
                ang < 0 -> if (abs(ang) < 60) "slight left" else if (abs(ang) < 140) "left" else if (abs(ang) < 170) "sharp left" else "uturn"
                else -> if (abs(ang) < 60) "slight right" else if (abs(ang) < 140) "right" else if (abs(ang) < 170) "sharp right" else "uturn"
            }
            // The first step is "depart" with no modifier; straight continuations onto another
            // name become "new name", and all others become "turn".
            val manobra = JSONObject().put("type", if (k == 0) "depart" else if (modif == "straight") "new name" else "turn")
            if (modif != null) manobra.put("modifier", modif)
            stepsArr.put(JSONObject().put("maneuver", manobra).put("name", st.nome)
                .put("distance", round(st.metros * 10) / 10.0).put("duration", round(st.seg * 10) / 10.0))
        }
        // passo final de chegada
        stepsArr.put(JSONObject().put("maneuver", JSONObject().put("type", "arrive"))
            .put("name", "").put("distance", 0).put("duration", 0))

        // Totals are rounded to 0.1 m and 0.1 s.
        val route = JSONObject()
            .put("distance", round(totM * 10) / 10.0)
            .put("duration", round(totS * 10) / 10.0)
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordsArr))
            .put("legs", JSONArray().put(JSONObject().put("steps", stepsArr)))
        return JSONObject().put("code", "Ok").put("offline", true)
            .put("routes", JSONArray().put(route)).toString()
    }

    /**
     * Rounds to six decimals and uses GeoJSON order, longitude first.
     */
    private fun ponto(la: Double, lo: Double) =
        JSONArray().put(round(lo * 1e6) / 1e6).put(round(la * 1e6) / 1e6)

    /**
     * Initial great-circle bearing in degrees, between -180 and 180, from point a to point b of
     * the coordinate array.
     */
    private fun rumo(coords: JSONArray, a: Int, b: Int): Double {
        val A = coords.getJSONArray(a); val B = coords.getJSONArray(b)
        val lat1 = Math.toRadians(A.getDouble(1)); val lat2 = Math.toRadians(B.getDouble(1))
        val dLng = Math.toRadians(B.getDouble(0) - A.getDouble(0))
        return Math.toDegrees(atan2(sin(dLng) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)))
    }
}
