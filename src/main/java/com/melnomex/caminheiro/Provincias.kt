/*
 * Loads the provinces and places from two bundled JSON files into two lists held by this
 * singleton, then answers lookups by id, by type and by geographic point. carregar must run before
 * any query, because both lists are lateinit and reading them earlier throws. Province outlines
 * become polygons made of rings of two-number points, and contem and dentro test a point against
 * them by even-odd ray casting. lugarDe is public, so callers can build a place from any JSON
 * object, setting comerciante and prefixing every photo path with base.
 */
package com.melnomex.caminheiro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Carregamento das províncias e dos lugares a partir do pacote, e consultas
 *  sobre eles (por id, por tipo, por posição). */
object Provincias {

    /**
     * Written only by carregar; reading it before carregar has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lista: List<Provincia>
        private set
    lateinit var lugares: List<Lugar>
        private set

    fun carregar(ctx: Context) {
        val raiz = JSONArray(Pacote.ler(ctx, "provincias.json"))
        // Required fields are read with get*, so one missing key throws JSONException and aborts
        // the whole load, leaving lista unassigned.
        lista = (0 until raiz.length()).map { i ->
            val o = raiz.getJSONObject(i)
            val fonteLimite = o.getJSONObject("fonteLimite")
            val risco = o.getJSONObject("risco")
            val fonteRisco = risco.getJSONObject("fonte")
            Provincia(
                id = o.getString("id"),
                nome = o.getString("nome"),
                capital = o.optText("capital"),
                capitalPos = o.optJSONArray("capitalPos")?.par(),
                areaKm2 = if (o.isNull("areaKm2")) null else o.getInt("areaKm2"),
                criadaEm = o.optText("criadaEm"),
                resumo = o.optText("resumo"),
                resumoUrl = o.optJSONObject("fonteResumo")?.optText("url"),
                resumoAntigo = o.optBoolean("resumoAntigo"),
                foto = o.optJSONObject("foto")?.foto(),
                risco = Risco(
                    nivel = risco.getString("nivel"),
                    texto = risco.optText("texto"),
                    geral = risco.getString("geral"),
                    fonteNome = fonteRisco.getString("nome"),
                    fonteUrl = fonteRisco.getString("url"),
                    atualizado = fonteRisco.getString("atualizado"),
                    consultado = fonteRisco.getString("consultado"),
                ),
                rotulo = o.getJSONArray("rotulo").par(),
                contorno = (0 until o.getJSONArray("contorno").length()).map { a ->
                    val poly = o.getJSONArray("contorno").getJSONArray(a)
                    (0 until poly.length()).map { b -> anel(poly.getJSONArray(b)) }
                },
                limiteFonte = fonteLimite.getString("nome"),
                limiteUrl = fonteLimite.getString("osm"),
            )
        }
        // Places load after provinces, so if this parse fails, lista is already set while lugares
        // is not.
        val rl = JSONArray(Pacote.ler(ctx, "lugares.json"))
        lugares = (0 until rl.length()).map { lugarDe(rl.getJSONObject(it)) }
    }

    /**
     * Each entry in "fotos" is joined to base. When there is no "foto" object, the first entry
     * becomes the main photo, and fotos only ever keeps the entries after the first. Example:
     * fotos ["a.jpg","b.jpg"] with base "x/" gives foto url "x/a.jpg" and fotos ["x/b.jpg"].
     */
    fun lugarDe(o: JSONObject, comerciante: Boolean = false, base: String = ""): Lugar {
        val fotos = o.optJSONArray("fotos")
            ?.let { f -> (0 until f.length()).map { base + f.getString(it) } }
            ?: emptyList()
        return Lugar(
            id = o.getString("id"),
            tipo = o.getString("tipo"),
            nome = o.getString("nome"),
            lat = if (o.isNull("lat") || !o.has("lat")) null else o.getDouble("lat"),
            lng = if (o.isNull("lng") || !o.has("lng")) null else o.getDouble("lng"),
            provincia = o.getString("provincia"),
            categoria = o.optText("categoria") ?: TIPOS[o.getString("tipo")].orEmpty(),
            descricao = o.optText("descricao"),
            localidade = o.optText("localidade"),
            telefone = o.optText("telefone"),
            site = o.optText("site"),
            horario = o.optText("horario"),
            cozinha = o.optText("cozinha"),
            precos = o.optText("precos"),
            foto = o.optJSONObject("foto")?.foto()
                ?: fotos.firstOrNull()?.let { Foto(it, null, null, null, "Foto enviada pelo comerciante") },
            fotosExtras = fotos.drop(1),
            fonte = o.optText("fonte") ?: "OpenStreetMap",
            fonteUrl = o.optText("fonteUrl"),
            doComerciante = comerciante,
            destaque = o.optBoolean("destaque"),
            wifi = o.optBoolean("wifi"),
            wifiSenha = o.optText("wifiSenha"),
        )
    }

    /** O texto de um campo opcional, ou null se vier ausente, em branco ou a null
     *  — `JSONObject.optString` devolve "null" para um valor JSON null. */
    private fun JSONObject.optText(nome: String): String? {
        if (isNull(nome) || !has(nome)) return null
        return optString(nome).takeIf { it.isNotBlank() }
    }

    private fun JSONObject.foto() = Foto(
        url = getString("url"),
        autor = optText("autor"),
        licenca = optText("licenca"),
        pagina = optText("pagina"),
        legenda = optText("legenda"),
    )

    /**
     * Reads elements 0 and 1 as a pair; an array with fewer elements throws.
     */
    private fun JSONArray.par() = getDouble(0) to getDouble(1)

    /**
     * Keeps each point's first two numbers in stored order; contem passes lng as x against index 0
     * and lat as y against index 1.
     */
    private fun anel(a: JSONArray) = (0 until a.length()).map {
        val p = a.getJSONArray(it); doubleArrayOf(p.getDouble(0), p.getDouble(1))
    }

    /**
     * Throws NoSuchElementException for an unknown id rather than returning null.
     */
    fun porId(id: String) = lista.first { it.id == id }

    /**
     * Scans every place on each call; both the province id and tipo must match exactly.
     */
    fun lugaresDa(id: String, tipo: String) =
        lugares.filter { it.provincia == id && it.tipo == tipo }

    /** Ponto-em-polígono; o primeiro anel de cada poly é o exterior. */
    fun contem(p: Provincia, lng: Double, lat: Double): Boolean =
        p.contorno.any { poly -> dentro(poly[0], lng, lat) &&
            poly.drop(1).none { dentro(it, lng, lat) } }

    /**
     * A ray from (x, y) toward +x flips dentro at each edge it crosses, starting with the edge
     * from the last vertex to the first. Example: for the square (0,0),(1,0),(1,1),(0,1) and point
     * (0.5,0.5), only the edges at x=0 and x=1 straddle y=0.5, and only x=1 lies right of 0.5, so
     * one flip gives true.
     */
    private fun dentro(anel: List<DoubleArray>, x: Double, y: Double): Boolean {
        var dentro = false
        var j = anel.size - 1
        for (i in anel.indices) {
            val (xi, yi) = anel[i].let { it[0] to it[1] }
            val (xj, yj) = anel[j].let { it[0] to it[1] }
            // The straddle test ensures yj differs from yi, so the division never divides by zero.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) dentro = !dentro
            j = i
        }
        return dentro
    }

    /**
     * Takes lat before lng and swaps them for contem; overlapping outlines resolve to the earlier
     * province in lista, and null means no match.
     */
    fun provinciaDe(lat: Double, lng: Double): Provincia? =
        lista.firstOrNull { contem(it, lng, lat) }

    /**
     * Keys are tipo values and the labels are the default categoria; iteration follows insertion
     * order.
     */
    val TIPOS = linkedMapOf(
        "fazer" to "O que fazer",
        "ficar" to "Onde ficar",
        "comer" to "Onde comer",
        "loja" to "Comércio e lembranças",
        "transporte" to "Transporte",
    )
}
