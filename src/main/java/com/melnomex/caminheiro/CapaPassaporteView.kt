/*
 * Draws a leather passport cover each time the view is drawn. The layers are a radial gradient,
 * fixed grain dots, a spine shadow, dashed stitching, a compass-rose emblem, three gold text
 * lines, a clasp and an optional status line. The `txt` and `sombra` paints are shared by every
 * text block, so each block sets its own size, spacing and typeface before measuring. Any block
 * that changes the typeface puts bold serif back afterwards, so the next frame starts from the
 * same state. Setting `estado` calls invalidate, which queues a redraw.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import java.util.Random

/**
 * Arte da capa do passaporte, desenhada em Canvas. Os textos encolhem até
 * caber na largura disponível. O texto de estado só aparece quando não está
 * vazio.
 */
class CapaPassaporteView(
    ctx: Context,
    private val marca: String,
    private val palavras: String,
    private val lema: String
) : View(ctx) {

    /**
     * Every dp measure below is multiplied by this density, so a 10 * d spine is 20 px at density
     * 2.
     */
    private val d = resources.displayMetrics.density

    private val couro = Paint(Paint.ANTI_ALIAS_FLAG)
    private val grao = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { color = Color.BLACK; alpha = 22 }
    private val ouro = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9A25B") }
    private val ouroLinha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C9A25B")
        style = Paint.Style.STROKE
    }
    private val costura = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C99A45")
        style = Paint.Style.STROKE
        alpha = 150
    }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C9A25B")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    private val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3A0E12")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }

    // grão do couro: posições e tamanhos fixos (semente constante)
    private val pontos: List<FloatArray> by lazy {
        // The fixed seed gives the same sequence on every run, so the grain never moves between
        // redraws. Each entry holds an x fraction, a y fraction and a size fraction, all in [0,
        // 1). The list is built once, on first use.
        val r = Random(7)
        List(2600) { floatArrayOf(r.nextFloat(), r.nextFloat(), r.nextFloat()) }
    }

    /** Texto de estado (vazio = não mostra nada). */
    var estado = ""
        set(v) { field = v; invalidate() }

    init {
        contentDescription = "Capa do passaporte $marca"
    }

    /** Diminui o corpo do texto até ele caber na largura. */
    private fun caber(p: Paint, t: String, larg: Float) {
        // Shrinks the size by 5% per step: for example 21 → 19.95 → 18.95 until the text fits. The
        // loop stops at the 6 * d floor, so a very long string can still end up wider than larg.
        while (p.measureText(t) > larg && p.textSize > 6 * d) p.textSize *= 0.95f
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val raio = 18 * d
        // The centre sits above and left of the middle, and the radius is 0.85 of the longer side,
        // so the corners fall near the darkest stop.
        couro.shader = RadialGradient(
            w * 0.45f, h * 0.38f, maxOf(w, h) * 0.85f,
            intArrayOf(
                Color.parseColor("#7A1F27"),
                Color.parseColor("#5A161C"),
                Color.parseColor("#2E0A0E")
            ),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRoundRect(RectF(0f, 0f, w, h), raio, raio, couro)
        // Dot radius is (0.6 + p[2]) * 0.7 * d, which is between 0.42d and 1.12d.
        pontos.forEach { p ->
            c.drawCircle(p[0] * w, p[1] * h, (0.6f + p[2]) * d * 0.7f, grao)
        }
        val lomo = 10 * d
        // Colour 0 is fully transparent, so the strip fades from translucent black at the left
        // edge to nothing at 10d.
        c.drawRect(0f, 0f, lomo, h, Paint().apply {
            shader = LinearGradient(
                0f, 0f, lomo, 0f, Color.parseColor("#55000000"), 0,
                Shader.TileMode.CLAMP
            )
        })
        costura.strokeWidth = 1.4f * d
        // The stitching is 6d dashes with 4d gaps, inset 14d from every edge.
        costura.pathEffect = DashPathEffect(floatArrayOf(6 * d, 4 * d), 0f)
        c.drawRoundRect(
            RectF(14 * d, 14 * d, w - 14 * d, h - 14 * d),
            raio * 0.6f, raio * 0.6f, costura
        )

        val cx = w / 2f

        // palavras-chave
        txt.textSize = 10.5f * d
        txt.letterSpacing = 0.08f
        caber(txt, palavras, w * 0.84f)
        // The shadow copies the size reached by caber. It is drawn first and 1.2d lower, so the
        // gold text covers it and only a thin offset shows.
        sombra.textSize = txt.textSize
        sombra.letterSpacing = txt.letterSpacing
        val yPal = h * 0.13f
        c.drawText(palavras, cx, yPal + 1.2f * d, sombra)
        c.drawText(palavras, cx, yPal, txt)

        // rosácea
        val cy = h * 0.42f
        // The emblem is sized from the shorter side, so it stays round in tall or wide views.
        val raioR = minOf(w, h) * 0.2f
        ouroLinha.strokeWidth = 2.2f * d
        c.drawCircle(cx, cy, raioR, ouroLinha)
        ouroLinha.strokeWidth = 1.2f * d
        // The ellipses have half-widths raioR/3 and 2·raioR/3, forming meridians inside the
        // circle.
        for (i in 1..2)
            c.drawOval(
                RectF(cx - raioR * i / 3, cy - raioR, cx + raioR * i / 3, cy + raioR),
                ouroLinha
            )
        c.drawLine(cx, cy - raioR, cx, cy + raioR, ouroLinha)
        for (i in -2..2) {
            if (i == 0) c.drawLine(cx - raioR, cy, cx + raioR, cy, ouroLinha)
            else {
                // Parallels sit at ±raioR/2.6 and ±2·raioR/2.6. Each has half-length sqrt(r² −
                // dy²), so it ends on the circle. With raioR = 100 and i = 2: dy ≈ 76.9 and dx ≈
                // 63.9.
                val dy = i * raioR / 2.6f
                val dx = Math.sqrt((raioR * raioR - dy * dy).coerceAtLeast(0f).toDouble()).toFloat()
                c.drawLine(cx - dx, cy + dy, cx + dx, cy + dy, ouroLinha)
            }
        }
        val estrela = Path()
        // There are 16 vertices every 22.5°, starting at the top. Multiples of 4 reach 1.45·raioR,
        // other even indices 1.12·raioR, and odd ones 0.22·raioR. The result is an 8-point star
        // whose main points extend past the circle.
        for (i in 0 until 16) {
            val ang = i * Math.PI / 8 - Math.PI / 2
            val r = (if (i % 2 == 0) (if (i % 4 == 0) 1.45f else 1.12f) else 0.22f) * raioR
            val px = cx + (r * Math.cos(ang)).toFloat()
            val py = cy + (r * Math.sin(ang)).toFloat()
            if (i == 0) estrela.moveTo(px, py) else estrela.lineTo(px, py)
        }
        estrela.close()
        ouroLinha.strokeWidth = 1.6f * d
        c.drawPath(estrela, ouroLinha)
        c.drawCircle(cx, cy, raioR * 0.12f, ouro)

        // marca
        txt.textSize = minOf(w * 0.13f, 46 * d)
        // The brand size starts at min(13% of width, 46d). For w = 300 px and d = 2 that is
        // min(39, 92) = 39 before shrinking.
        txt.letterSpacing = 0.14f
        caber(txt, marca, w * 0.82f)
        sombra.textSize = txt.textSize
        sombra.letterSpacing = txt.letterSpacing
        val yMarca = h * 0.73f
        c.drawText(marca, cx, yMarca + 2 * d, sombra)
        c.drawText(marca, cx, yMarca, txt)

        // lema
        txt.textSize = 13 * d
        txt.letterSpacing = 0.02f
        // The motto is italic and drawn without a shadow. The next line restores bold because the
        // keywords at the start of the next frame do not set a typeface.
        txt.typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        caber(txt, lema, w * 0.84f)
        // The motto baseline is a fixed 26d under the brand, not a fraction of the height.
        c.drawText(lema, cx, yMarca + 26 * d, txt)
        txt.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)

        // fecho
        val yFecho = h * 0.87f
        // The clasp is a 32d × 20d rounded box around a 6d ring, with short bars joining the ring
        // to the box sides.
        ouroLinha.strokeWidth = 1.6f * d
        c.drawRoundRect(
            RectF(cx - 16 * d, yFecho - 10 * d, cx + 16 * d, yFecho + 10 * d),
            3 * d, 3 * d, ouroLinha
        )
        c.drawCircle(cx, yFecho, 6 * d, ouroLinha)
        c.drawLine(cx - 16 * d, yFecho, cx - 6 * d, yFecho, ouroLinha)
        c.drawLine(cx + 6 * d, yFecho, cx + 16 * d, yFecho, ouroLinha)

        // estado (só quando não está vazio)
        if (estado.isNotEmpty()) {
            // The status uses the default typeface at 26d above the bottom edge. Bold serif is
            // restored afterwards for the next frame.
            txt.textSize = 12 * d
            txt.letterSpacing = 0f
            txt.typeface = Typeface.DEFAULT
            caber(txt, estado, w * 0.86f)
            c.drawText(estado, cx, h - 26 * d, txt)
            txt.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
    }
}
