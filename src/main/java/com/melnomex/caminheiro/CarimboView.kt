/*
 * Draws a round stamp for one named place. Colour, tilt and speckles all derive from the name's
 * hash, so the same name always looks the same. Pending stamps use a grey-beige dashed ring with
 * no tilt and a "?" in the centre. The whole drawing is rotated about the centre between save and
 * restore. Curved texts and the date only appear when the radius is over 26d.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.util.Random

/** Carimbo desenhado em Canvas: colorido quando feito, tracejado e apagado quando pendente. */
class CarimboView(
    ctx: Context,
    private val nome: String,
    private val feito: Boolean,
    private val quando: String?,
    private val marca: String
) : View(ctx) {

    private val d = resources.displayMetrics.density
    /**
     * hashCode can be negative, which is why the values derived from it use floorMod.
     */
    private val semente = nome.hashCode()
    /**
     * floorMod keeps the palette index in 0..4 even for a negative hash.
     */
    private val tinta = Color.parseColor(
        if (!feito) "#B9AE98"
        else listOf("#B3121F", "#1F4E8C", "#1F6B5A", "#5B2A86", "#8A3B12")[Math.floorMod(semente, 5)]
    )
    /**
     * The tilt is in −12..12 degrees. For example, semente = 100 gives 100 / 7 = 14, floorMod 25 =
     * 14, minus 12 = 2°.
     */
    private val giro = if (feito) (Math.floorMod(semente / 7, 25) - 12).toFloat() else 0f
    /**
     * Takes the first letters of up to two words longer than two characters that start uppercase,
     * so "Serra da Estrela" gives "SE". If none qualify, it falls back to the first two characters
     * uppercased.
     */
    private val iniciais = nome.split(" ").filter { it.length > 2 && it.first().isUpperCase() }
        .take(2).joinToString("") { it.first().toString() }.ifEmpty { nome.take(2).uppercase() }

    init {
        contentDescription = "Carimbo de ${nome}" + if (feito) " feito" else " pendente"
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Using 90% of half the shorter side leaves room for the stroke width.
        val r = (minOf(width, height) / 2f) * 0.9f
        // Saving first lets restore at the end undo the rotation for anything drawn later on this
        // canvas.
        c.save()
        c.rotate(giro, cx, cy)

        val aro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tinta; style = Paint.Style.STROKE
            alpha = if (feito) 215 else 255
            if (!feito) pathEffect = DashPathEffect(floatArrayOf(4 * d, 3 * d), 0f)
        }
        // The stroke widths have dp minimums, so rings on small stamps stay visible.
        aro.strokeWidth = maxOf(1.5f * d, r * 0.07f)
        c.drawCircle(cx, cy, r, aro)
        aro.strokeWidth = maxOf(0.8f * d, r * 0.03f)
        c.drawCircle(cx, cy, r * 0.72f, aro)

        val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tinta; alpha = aro.alpha
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }

        // arcos curvados (só com o carimbo grande o suficiente para letra legível)
        if (r > 26 * d) {
            t.textSize = r * 0.17f
            t.letterSpacing = 0.08f
            // This arc runs from 180° through 270° along the top, left to right, so the name reads
            // upright. The vertical offset shifts the text by 35% of its size from the path.
            val arcoTopo = Path().apply {
                addArc(RectF(cx - r * 0.84f, cy - r * 0.84f, cx + r * 0.84f, cy + r * 0.84f),
                    180f, 180f)
            }
            val nomeCarimbo = nome.uppercase().let {
                // Names over 22 characters become 21 characters plus an ellipsis.
                if (it.length > 22) it.take(21) + "…" else it
            }
            c.drawTextOnPath(nomeCarimbo, arcoTopo, 0f, t.textSize * 0.35f, t)

            t.textSize = r * 0.13f
            val arcoBase = Path().apply {
                // Starting at 160° and sweeping −140° runs along the bottom, from lower left to
                // lower right. The brand therefore reads left to right instead of upside down.
                addArc(RectF(cx - r * 0.86f, cy - r * 0.86f, cx + r * 0.86f, cy + r * 0.86f),
                    160f, -140f)
            }
            c.drawTextOnPath("★ $marca ★", arcoBase, 0f, t.textSize * 0.9f, t)
        }

        // centro
        t.letterSpacing = 0f
        if (feito) {
            // With a date, the initials shrink to 0.42r and sit near centre, leaving space for the
            // date at 0.3r below. Without one, they are 0.6r with the baseline lowered by 0.35 of
            // the size to look centred.
            t.textSize = if (quando != null && r > 26 * d) r * 0.42f else r * 0.6f
            c.drawText(iniciais, cx, cy + (if (quando != null && r > 26 * d) -r * 0.02f else t.textSize * 0.35f), t)
            if (quando != null && r > 26 * d) {
                t.textSize = r * 0.15f
                t.typeface = Typeface.MONOSPACE
                c.drawText(quando, cx, cy + r * 0.3f, t)
            }
            val cisco = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 250, 246, 236) }
            // Seeding with semente keeps the 40 speckles in the same places on every redraw. They
            // fall within a square of side 2r around the centre, with radii up to 1.3d.
            val rng = Random(semente.toLong())
            repeat(40) {
                c.drawCircle(
                    cx + (rng.nextFloat() * 2 - 1) * r,
                    cy + (rng.nextFloat() * 2 - 1) * r,
                    rng.nextFloat() * 1.3f * d, cisco
                )
            }
        } else {
            // Pending stamps show only a large "?", with no initials, date or speckles.
            t.textSize = r * 0.55f
            c.drawText("?", cx, cy + t.textSize * 0.35f, t)
        }
        c.restore()
    }
}
