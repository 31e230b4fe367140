/*
 * Draws a route onto a View by fitting the coordinate list in Dados.tracado into the view's
 * bounds, then places the stops from Dados.paradas using the same projection. onDraw computes the
 * bounding box, one shared scale and the centering offsets. The local x/y helpers serve both the
 * path and the markers, so the two layers line up.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Traça a linha a partir das coordenadas de [Dados.tracado] e marca as paradas;
 * os marcos principais são identificados pelo nome. As paradas em [destaque]
 * ficam com um círculo maior.
 *
 * Projeção simples por escala uniforme, centrada na área com margem.
 */
class LinhaView(ctx: Context, private val destaque: Set<String> = emptySet()) : View(ctx) {

    private val linha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B3121F"); strokeWidth = 7f
        style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
    }
    private val ponto = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9A25B") }
    private val borda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1A1A1A"); style = Paint.Style.STROKE; strokeWidth = 3f
    }
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1A1A1A"); textSize = 30f
    }

    override fun onDraw(canvas: Canvas) {
        val t = Dados.tracado
        if (t.isEmpty()) return
        val minLat = t.minOf { it.first }; val maxLat = t.maxOf { it.first }
        val minLng = t.minOf { it.second }; val maxLng = t.maxOf { it.second }

        val margem = 50f
        val alvoW = width - margem * 2; val alvoH = height - margem * 2
        // The smaller of the two axis scales is used so the whole box fits; e.g. a 1000x500 target
        // with spans of 10 longitude and 2 latitude gives min(100, 250) = 100.
        val escala = minOf(alvoW / (maxLng - minLng).toFloat(), alvoH / (maxLat - minLat).toFloat())
        val offX = margem + (alvoW - (maxLng - minLng).toFloat() * escala) / 2
        // Leftover space on the looser axis is split evenly; in that example 500 minus 2*100
        // leaves 300, so offY is 50 + 150 = 200.
        val offY = margem + (alvoH - (maxLat - minLat).toFloat() * escala) / 2
        fun x(lng: Double) = offX + (lng - minLng).toFloat() * escala
        fun y(lat: Double) = offY + (maxLat - lat).toFloat() * escala   // lat norte em cima

        val path = Path()
        // The first coordinate starts the subpath, and each later one extends it with a straight
        // segment.
        t.forEachIndexed { i, (la, lo) ->
            if (i == 0) path.moveTo(x(lo), y(la)) else path.lineTo(x(lo), y(la))
        }
        canvas.drawPath(path, linha)

        for (p in Dados.paradas) {
            // Stops whose slug is in destaque get radius 12 instead of 8.
            val r = if (destaque.contains(p.slug)) 12f else 8f
            canvas.drawCircle(x(p.lng), y(p.lat), r, ponto)
            // The same circle is drawn twice: filled first, then outlined, so the border sits on
            // top of the fill.
            canvas.drawCircle(x(p.lng), y(p.lat), r, borda)
            if (p.nome in setOf("Lobito", "Huambo", "Cuíto", "Luena", "Luau")) {
                val w = texto.measureText(p.nome)
                // The label is centred on the marker, then clamped to stay 4 px inside the view's
                // edges; Luau's label goes above the marker, the others below it.
                canvas.drawText(p.nome, (x(p.lng) - w / 2).coerceIn(4f, width - w - 4f),
                    y(p.lat) + if (p.nome == "Luau") -22f else 42f, texto)
            }
        }
    }
}
