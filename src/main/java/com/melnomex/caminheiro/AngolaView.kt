/*
 * Draws the provinces from Provincias.lista as filled outlines, with the dashed route from
 * Dados.tracado, a star and name for each province, and an optional position dot. Touching
 * highlights a province, and lifting the finger over the same province calls aoTocar. onMeasure
 * sets the height from the aspect ratio of the bounding box. onSizeChanged sets esc, ox and oy and
 * builds the screen Paths in caminhos, which onDraw and px/py rely on. onTouchEvent reverses the
 * px/py projection to turn a touch back into longitude and latitude.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Mapa desenhado a partir dos contornos das províncias.
 * Tocar numa província chama aoTocar com ela.
 */
class AngolaView(ctx: Context, private val voce: Pair<Double, Double>?, // (lat, lng) ou null
    private val aoTocar: (Provincia) -> Unit) : View(ctx) {

    /**
     * Screen density; every dp size in this class is multiplied by it.
     */
    private val d = resources.displayMetrics.density
    /**
     * Pixels per projected degree and the screen offsets, all set in onSizeChanged; until then esc
     * is 1 and both offsets are 0.
     */
    private var esc = 1f
    private var ox = 0f
    private var oy = 0f

    // tons crus/suaves alternados entre províncias
    private val CORES = listOf("#E9DCC3", "#DCC8A6", "#E4D3B4", "#D6BF98", "#EADFCB", "#DDCBAE")
        .map { Color.parseColor(it) }
    private val preench = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 1.6f * d; strokeJoin = Paint.Join.ROUND
    }
    // contorno das províncias, desenhado com transparência por cima do preenchimento
    private val contornoPais = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#5A1A1F"); strokeWidth = 1.2f * d
    }
    private val linha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#B3121F"); strokeWidth = 2.4f * d
        pathEffect = DashPathEffect(floatArrayOf(7f * d, 4f * d), 0f)
    }
    // estrela de 4 pontas a marcar cada província, com miolo dourado
    private val estrela = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5A1A1F") }
    private val estrelaMiolo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9A25B") }
    private val nome = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3B1215"); textSize = 10.5f * d; typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    // halo cremoso à volta do nome
    private val nomeFundo = Paint(nome).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * d; color = Color.parseColor("#F4F1EA")
    }
    private val voceP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1565C0") }
    // Angola: todas as províncias; outro país: só as que ficam a menos de 6° da
    // mediana dos rótulos (ou todas, se nenhuma ficar)
    private val noQuadro = if (Pacote.pais == "AO") Provincias.lista
        else Provincias.lista.filter {
            // The median is element size/2 of the sorted label latitudes, so with 4 provinces it
            // is the third smallest; it is recomputed for each element the filter visits.
            val ymed = Provincias.lista.map { p -> p.rotulo.second }.sorted()[Provincias.lista.size / 2]
            val xmed = Provincias.lista.map { p -> p.rotulo.first }.sorted()[Provincias.lista.size / 2]
            // A province is kept only if its label is within 6 degrees on both axes.
            abs(it.rotulo.second - ymed) < 6.0 && abs(it.rotulo.first - xmed) < 6.0
        }.ifEmpty { Provincias.lista }

    // caixa envolvente: vértices do anel exterior de cada polígono das províncias escolhidas
    private val minX = noQuadro.minOf { p -> p.contorno.minOf { poly -> poly[0].minOf { it[0] } } }
    /**
     * minOf/maxOf throw NoSuchElementException on an empty list, so this needs at least one
     * province whose outer ring has points.
     */
    private val maxX = noQuadro.maxOf { p -> p.contorno.maxOf { poly -> poly[0].maxOf { it[0] } } }
    private val minY = noQuadro.minOf { p -> p.contorno.minOf { poly -> poly[0].minOf { it[1] } } }
    private val maxY = noQuadro.maxOf { p -> p.contorno.maxOf { poly -> poly[0].maxOf { it[1] } } }
    // projeção cilíndrica: a longitude é escalada pelo cosseno de 12° em Angola,
    // ou da latitude média do quadro nos outros países
    private val cosLat = Math.cos(Math.toRadians(if (Pacote.pais == "AO") -12.0 else (minY + maxY) / 2))

    // nomes desenhados ao lado da estrela em vez de por baixo
    private val aEsquerda = setOf("Luanda")
    private val aDireita = setOf("Bengo")
    // deslocamento (em dp) de alguns nomes desenhados por baixo da estrela
    private val desvio = mapOf(
        "Ícolo e Bengo" to (4f to 0f), "Cuanza Norte" to (22f to -2f),
        "Cuanza Sul" to (10f to 4f)
    )
    private val nomeDir = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3B1215"); textSize = 10.5f * resources.displayMetrics.density
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD); textAlign = Paint.Align.RIGHT
    }
    private val nomeDirFundo = Paint(nomeDir).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * resources.displayMetrics.density; color = Color.parseColor("#F4F1EA")
    }
    private val nomeEsq = Paint(nomeDir).apply { textAlign = Paint.Align.LEFT }
    private val nomeEsqFundo = Paint(nomeDirFundo).apply { textAlign = Paint.Align.LEFT }

    private val caminhos = HashMap<String, Path>()
    private var tocada: Provincia? = null

    init {
        contentDescription = if (Pacote.pais == "AO") "Mapa de Angola com as 21 províncias. Toque numa província para abrir."
            else "Mapa com ${Provincias.lista.size} distritos e regiões. Toque num deles para abrir."
    }

    // --- projeção (escala única para não deformar) ---
    private fun px(lng: Double) = ox + ((lng - minX) * cosLat).toFloat() * esc
    private fun py(lat: Double) = oy + (maxY - lat).toFloat() * esc

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Height = width × latitude span / (longitude span × cosLat), plus 8dp. For example, spans
        // of 10° and 12° with cosLat 0.978 give a ratio of about 0.852, so a width of 1000 gives
        // about 852 px plus 8dp.
        val h = (w * (((maxY - minY) / ((maxX - minX) * cosLat)).toFloat())).toInt() + (8 * d).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val pad = 14 * d
        // Takes the smaller of the horizontal and vertical fits inside the 14dp padding, so one
        // scale serves both axes and the whole box fits.
        val s = minOf((w - 2 * pad) / ((maxX - minX) * cosLat).toFloat(), (h - 2 * pad) / (maxY - minY).toFloat())
        esc = s
        // The map is centred horizontally but aligned to the top padding vertically.
        ox = (w - ((maxX - minX) * cosLat).toFloat() * s) / 2f
        oy = pad
        // pré-gera caminhos em coordenadas de ecrã
        caminhos.clear()
        // Paths are built for every province in the list, not only those in noQuadro, so provinces
        // outside the bounding box are projected beyond it.
        for (p in Provincias.lista) {
            val path = Path()
            path.fillType = Path.FillType.EVEN_ODD // anéis interiores ficam como furos
            // All rings of all polygons of a province go into one Path as separate closed
            // subpaths, so a province with several pieces fills as one shape.
            for (poly in p.contorno) for (anel in poly) {
                anel.forEachIndexed { i, pt ->
                    if (i == 0) path.moveTo(px(pt[0]), py(pt[1])) else path.lineTo(px(pt[0]), py(pt[1]))
                }
                path.close()
            }
            caminhos[p.id] = path
        }
    }

    /** Desenha uma estrela de 4 pontas centrada em (x,y), com raio r. */
    private fun desenharEstrela(c: Canvas, x: Float, y: Float, r: Float) {
        val path = Path()
        // 16 vertices spaced 22.5° apart, starting at the top. Indices divisible by 4 reach r and
        // form the four tips. The other even indices reach 0.62r, and odd ones 0.26r, forming the
        // notches.
        val pontas = 16
        for (i in 0 until pontas) {
            val ang = -Math.PI / 2 + i * (Math.PI / (pontas / 2.0))
            val raio = if (i % 2 == 0) { if (i % 4 == 0) r else r * 0.62f } else r * 0.26f
            val px = (x + cos(ang) * raio).toFloat(); val py = (y + sin(ang) * raio).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        c.drawPath(path, estrela)
        c.drawCircle(x, y, r * 0.20f, estrelaMiolo)
    }

    override fun onDraw(c: Canvas) {
        // 1) preenchimento por província (cor alternada) + destaque no toque
        Provincias.lista.forEachIndexed { i, p ->
            preench.color = if (p == tocada) Color.parseColor("#C9A25B") else CORES[i % CORES.size]
            // Provinces without a Path, as before the first onSizeChanged, are not drawn. Colours
            // cycle by list index, not by neighbourhood.
            val path = caminhos[p.id] ?: return@forEachIndexed
            c.drawPath(path, preench); c.drawPath(path, borda)
        }
        // 2) contornos das províncias, semitransparentes
        for (p in Provincias.lista) caminhos[p.id]?.let {
            // The alpha is set on the shared Paint just before each use.
            contornoPais.alpha = 40
            c.drawPath(it, contornoPais)
        }
        // 3) rota do caminheiro por cima das províncias, em tracejado vermelho
        val tr = Dados.tracado
        if (tr.isNotEmpty()) {
            val path = Path()
            tr.forEachIndexed { i, (lat, lng) ->
                if (i == 0) path.moveTo(px(lng), py(lat)) else path.lineTo(px(lng), py(lat))
            }
            c.drawPath(path, linha)
        }
        // 4) nomes (com halo cremoso) + estrela à frente de cada província
        for (p in Provincias.lista) {
            val x = px(p.rotulo.first); val y = py(p.rotulo.second)
            // Offsets are in dp and default to zero. They apply only to names centred under the
            // star.
            val (dx, dy) = desvio[p.nome] ?: (0f to 0f)
            desenharEstrela(c, x, y, 7.5f * d)           // estrela a marcar a província
            // Side names sit 10dp from the star centre with the baseline 4dp lower. Centred names
            // sit 17dp below it. The halo Paint is always drawn first, so the fill lies on top of
            // it.
            if (p.nome in aEsquerda) {
                // texto alinhado à direita terminando à esquerda da estrela
                c.drawText(p.nome, x - 10 * d, y + 4 * d, nomeDirFundo); c.drawText(p.nome, x - 10 * d, y + 4 * d, nomeDir)
            } else if (p.nome in aDireita) {
                // texto alinhado à esquerda começando à direita da estrela
                c.drawText(p.nome, x + 10 * d, y + 4 * d, nomeEsqFundo); c.drawText(p.nome, x + 10 * d, y + 4 * d, nomeEsq)
            } else {
                // padrão: centrado sob a estrela
                c.drawText(p.nome, x + dx * d, y + 17 * d + dy * d, nomeFundo)
                c.drawText(p.nome, x + dx * d, y + 17 * d + dy * d, nome)
            }
        }
        // 5) marcador "você está aqui" — só se estiver dentro do quadro
        voce?.let { (lat, lng) ->
            if (lng in minX..maxX && lat in minY..maxY) {
            val vx = px(lng); val vy = py(lat)
            // A copy of voceP with alpha 70 gives the translucent 7dp halo behind the solid 3.5dp
            // dot.
            val pg = Paint(voceP).apply { alpha = 70 }
            c.drawCircle(vx, vy, 7 * d, pg)
            c.drawCircle(px(lng), py(lat), 3.5f * d, voceP)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Converte toque de volta para coordenadas geográficas
        val lng = (e.x - ox) / esc / cosLat + minX
        val lat = (maxY - (e.y - oy) / esc)
        // Tenta primeiro encostar ao rótulo (estrela + nome) da província mais próxima;
        // se não houver nenhum a menos de 22dp, usa teste de "point-in-polygon" no
        // contorno (clique dentro da forma).
        val alvo = Provincias.lista.minByOrNull {
            Math.hypot((px(it.rotulo.first) - e.x).toDouble(), (py(it.rotulo.second) - e.y).toDouble())
        }?.let { p ->
            val d = Math.hypot((px(p.rotulo.first) - e.x).toDouble(), (py(p.rotulo.second) - e.y).toDouble())
            if (d < 22 * this@AngolaView.d) p else null
        } ?: Provincias.lista.firstOrNull { Provincias.contem(it, lng, lat) }
        // Other actions, including ACTION_MOVE, leave tocada unchanged, so the highlight stays on
        // the province touched at ACTION_DOWN.
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { tocada = alvo; invalidate(); return true }
            MotionEvent.ACTION_UP -> {
                val p = tocada; tocada = null; invalidate()
                // aoTocar runs only if the province under the finger on release is the one
                // highlighted at press. A press on empty area leaves tocada null, so nothing
                // fires.
                if (p != null && p == alvo) { performClick(); aoTocar(p) }
                return true
            }
            MotionEvent.ACTION_CANCEL -> { tocada = null; invalidate(); return true }
        }
        return true
    }
    /**
     * The base implementation runs for accessibility events, and the method always reports the
     * click as handled.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
