/*
 * Fetches driving routes from public OSRM servers over HTTP and formats durations. carro parses
 * the JSON, rejects implausible answers and builds a RotaCarro. osrmTexto returns the raw response
 * body for the caller to parse. tempo turns seconds into text.
 */
package com.melnomex.caminheiro

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Rotas de carro via servidores OSRM públicos. */
object Rota {

    /** Endereços dos dois servidores OSRM (configuráveis; por omissão os públicos). */
    var servidorCarro = "https://router.project-osrm.org"
    var servidorPassos = "https://routing.openstreetmap.de"

    /**
     * The whole body sits in one try, so network errors, timeouts and missing JSON keys all return
     * null. OSRM expects longitude before latitude in the URL.
     */
    fun carro(deLat: Double, deLng: Double, paraLat: Double, paraLng: Double): RotaCarro? = try {
        val url = "$servidorCarro/route/v1/driving/" +
            "$deLng,$deLat;$paraLng,$paraLat?overview=simplified&geometries=geojson"
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "PassaporteDoCorredor/0.4 (app de teste; Exemplo)")
        if (c.responseCode != 200) { c.disconnect(); return null }
        val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        c.disconnect()
        if (o.optString("code") != "Ok") return null
        // Sanidade: se algum ponto solicitado ficou a mais de 5 km
        // da via achada, o mapa não tem estrada ali → sem rota.
        val both = o.getJSONArray("waypoints")
        for (i in 0 until both.length())
            // A waypoint lacking distance counts as 0 m; one snapped 5,001 m away rejects the
            // route.
            if (both.getJSONObject(i).optDouble("distance", 0.0) > 5000.0) return null
        val r = o.getJSONArray("routes").getJSONObject(0)
        val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
        // rota de carro não pode ser mais CURTA que a linha reta
        // (seria um salto "atravessando" obstáculos)
        val reta = FloatArray(1)
        android.location.Location.distanceBetween(deLat, deLng, paraLat, paraLng, reta)
        // Gives 5% slack: with 10,000 m in a straight line, a 9,400 m route is rejected and a
        // 9,600 m route is kept.
        if (r.getDouble("distance") < reta[0] * 0.95) return null
        RotaCarro(
            metros = r.getDouble("distance"),
            segundos = r.getDouble("duration"),
            pontos = (0 until coords.length()).map {
                // geojson é [lng,lat] ⇒ invertemos pra Pair(lat,lng)
                val p = coords.getJSONArray(it); Pair(p.getDouble(1), p.getDouble(0))
            }
        )
    } catch (e: Throwable) { null }

    /** Trajeto com passos via instância OSRM de routing.openstreetmap.de;
     *  null se a resposta não for 200 ou houver falha. */
    fun osrmTexto(perfil: String, coords: String): String? = try {
        val url = "$servidorPassos/routed-$perfil/route/v1/driving/" +
            "$coords?overview=full&geometries=geojson&steps=true&alternatives=false"
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "Carimbapp/1.0 (Exemplo; guia turistico)")
        val txt = if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
        // Disconnects before returning; a non-200 status yields null without reading the body.
        c.disconnect(); txt
    } catch (e: Throwable) { null }

    fun tempo(seg: Double): String {
        val m = (seg / 60).toInt()
        // Truncates to whole minutes: 3725 s is 62 min, shown as 1 h 02 min.
        return if (m < 60) "$m min" else "${m / 60} h ${"%02d".format(m % 60)} min"
    }
}
