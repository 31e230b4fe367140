/*
 * Loads dados.json from the package through carregar into process-wide, read-only state: route
 * metadata, main and branch stops, directions with their legs, the track polyline, stations,
 * tourist points and check-in radii. carregar must run before any lateinit name or list is read,
 * or the access throws. The lookups parada, pontosDa, turisticos and kmDe then query the loaded
 * lists and throw when nothing matches.
 */
package com.melnomex.caminheiro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Dataset da rota ativa (`rota` em dados.json): paradas, trechos, tracado, estacoes. */
object Dados {
    lateinit var nomeRota: String; private set
    lateinit var subtitulo: String; private set
    var distanciaKm = 0; private set
    lateinit var paradas: List<Parada>; private set
    lateinit var ramais: List<Parada>; private set
    lateinit var sentidos: List<Sentido>; private set
    lateinit var tracado: List<Pair<Double, Double>>; private set
    lateinit var estacoes: List<Estacao>; private set
    lateinit var pontos: List<PontoTuristico>; private set

    /**
     * These are defaults in metres, used only until carregar replaces all three from regras.
     */
    var raioParadaM = 10500f; private set   // perto da paragem
    var raioPontoM = 250f; private set      // marcos (presença exata)
    var raioEstacaoM = 250f; private set

    /**
     * A missing km gives null, and a missing, null or empty ramalDe also gives null; isNull is
     * checked first because optString turns a JSON null into the text "null".
     */
    private fun JSONObject.parada() = Parada(
        getString("slug"), getString("nome"), getString("provincia"),
        if (has("km")) getInt("km") else null, getDouble("lat"), getDouble("lng"),
        if (isNull("ramalDe")) null else optString("ramalDe").ifEmpty { null },
    )

    /**
     * Maps every object of the array in index order; an element that is not an object throws
     * JSONException.
     */
    private fun <T> JSONArray.lista(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }

    fun carregar(ctx: Context) {
        val j = JSONObject(Pacote.ler(ctx, "dados.json"))

        // Rota (+ tracado, sentidos, estacoes). O dataset pode vir sem `rota`
        // em dados.json: nesse caso os dados da rota ficam vazios.
        val r = j.optJSONObject("rota")
        // Without rota the lists are set to empty rather than left uninitialized, so readers never
        // hit an unset lateinit.
        if (r == null) {
            nomeRota = ""; subtitulo = ""; distanciaKm = 0
            paradas = emptyList(); ramais = emptyList(); sentidos = emptyList()
            tracado = emptyList(); estacoes = emptyList()
        } else {
        nomeRota = r.getString("nome")
        subtitulo = r.getString("subtitulo")
        distanciaKm = r.getInt("distanciaKm")
        paradas = r.getJSONArray("paradas").let { a -> (0 until a.length()).map { a.getJSONObject(it).parada() } }
        ramais = r.getJSONArray("ramais").let { a -> (0 until a.length()).map { a.getJSONObject(it).parada() } }
        sentidos = r.getJSONArray("sentidos").let { a ->
            (0 until a.length()).map { i ->
                val s = a.getJSONObject(i)
                val tr = s.getJSONArray("trechos")
                Sentido(
                    s.getString("origem"),
                    (0 until tr.length()).map { k ->
                        val t = tr.getJSONObject(k)
                        val est = t.getJSONArray("estacoesIntermediarias")
                        Trecho(t.getString("nome"), t.getString("de"), t.getString("para"),
                            t.getInt("km"), (0 until est.length()).map { q -> est.getString(q) })
                    },
                )
            }
        }
        // Each element is a two-number array, stored as a pair in its original order.
        r.getJSONArray("tracado").let { a ->
            tracado = (0 until a.length()).map { i -> val p = a.getJSONArray(i); p.getDouble(0) to p.getDouble(1) }
        }
        estacoes = r.getJSONArray("estacoes").lista { e ->
            val en = e.getJSONArray("entre")
            Estacao(e.getString("id"), e.getString("nome"), e.getDouble("km"),
                e.getDouble("lat"), e.getDouble("lng"), en.getString(0) to en.getString(1),
                e.getBoolean("paradaPrincipal"))
        }
        }

        // Pontos turisticos — independentes da rota: podem existir sem ela.
        pontos = (j.optJSONArray("pontos") ?: JSONArray()).lista { p ->
            PontoTuristico(
                p.getString("id"), p.getString("nome"), p.getString("parada"),
                p.getString("paradaNome"), p.getString("tipo"), p.getDouble("lat"),
                p.getDouble("lng"), p.getString("fonte"), p.getString("url"),
                p.getString("descricao"),
                if (p.isNull("kmLinha")) null else p.getInt("kmLinha"),
            )
        }

        // regras is required even when rota is absent; a missing key throws and stops loading
        // after the lists were already set.
        val reg = j.getJSONObject("regras")
        raioParadaM = reg.getInt("raioCheckinParadaM").toFloat()
        raioPontoM = reg.getInt("raioCheckinPontoM").toFloat()
        raioEstacaoM = reg.getInt("raioCheckinEstacaoM").toFloat()
    }

    /**
     * Searches main stops before branches, so a duplicated slug resolves to the main stop; an
     * unknown slug throws NoSuchElementException.
     */
    fun parada(slug: String) = (paradas + ramais).first { it.slug == slug }
    fun pontosDa(slug: String) = pontos.filter { it.parada == slug }
    /** Pontos turisticos, sem as estacoes ferroviarias. */
    val turisticos: List<PontoTuristico> get() = pontos.filter { it.tipo != "estação ferroviária" }
    /**
     * Matches by display name among main stops only; it throws when no stop matches or the
     * matching stop has no km.
     */
    fun kmDe(nome: String) = paradas.first { it.nome == nome }.km!!
}
