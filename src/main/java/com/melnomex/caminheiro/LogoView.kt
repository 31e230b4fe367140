/*
 * Draws the logo in onDraw with four Paint objects. Every size is scaled from one radius taken
 * from the view's shorter side, so the drawing fits any width and height.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/**
 * O logo do app desenhado em código: anéis dourados, estrela de oito pontas,
 * centro claro e um trilho na base.
 */
class LogoView(ctx: Context) : View(ctx) {

    /**
     * Its stroke width is reset before each ring, because the same Paint draws both the thick
     * outer ring and the thin inner ring.
     */
    private val ouro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C9A25B"); style = Paint.Style.STROKE
    }
    private val vinho = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B3121F") }
    private val claro = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F4F1EA") }
    private val trilho = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C9A25B"); strokeWidth = 4f; style = Paint.Style.STROKE
    }

    init { contentDescription = "Logo do Passaporte do Corredor" }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius is 92% of half the shorter side, leaving room for the outer stroke. For
        // example, a 200×100 view gives r = 46.
        val r = min(width, height) / 2f * 0.92f
        // anéis concêntricos dourados
        ouro.strokeWidth = r * 0.07f
        c.drawCircle(cx, cy, r, ouro)
        ouro.strokeWidth = r * 0.025f
        c.drawCircle(cx, cy, r * 0.84f, ouro)
        // estrela de 8 pontas
        val path = Path()
        // The loop walks 16 vertices, one every 22.5°, starting at the top, since -π/2 points up
        // on screen. Even i are tips: i % 4 == 0 gives the four long tips at 0.72r and the other
        // even i give four short tips at 0.42r. Odd i are inner corners at 0.16r.
        for (i in 0 until 16) {
            val ang = Math.PI * 2 * i / 16 - Math.PI / 2
            val raio = if (i % 2 == 0) (if (i % 4 == 0) r * 0.72f else r * 0.42f) else r * 0.16f
            val x = cx + raio * Math.cos(ang).toFloat()
            val y = cy + raio * Math.sin(ang).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        c.drawPath(path, vinho)
        // selo claro ao centro
        c.drawCircle(cx, cy, r * 0.12f, claro)
        // trilho na base: dois carris e as travessas
        trilho.strokeWidth = r * 0.035f
        // The two rails sit at cy + 0.55r and 0.12r below that, each running from -0.42r to
        // +0.42r.
        c.drawLine(cx - r * 0.42f, cy + r * 0.55f, cx + r * 0.42f, cy + r * 0.55f, trilho)
        c.drawLine(cx - r * 0.42f, cy + r * 0.55f + r * 0.12f, cx + r * 0.42f, cy + r * 0.55f + r * 0.12f, trilho)
        // Seven sleepers are spaced 0.12r apart, from -0.36r to +0.36r. Each runs from 0.04r above
        // the upper rail to 0.04r below the lower one.
        for (i in -3..3) {
            val x = cx + i * r * 0.12f
            c.drawLine(x, cy + r * 0.55f - r * 0.04f, x, cy + r * 0.55f + r * 0.16f, trilho)
        }
    }
}
