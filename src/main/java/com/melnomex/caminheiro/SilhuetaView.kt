/*
 * Draws a province outline as a filled, white-edged silhouette over a dark diagonal gradient.
 * onDraw rebuilds the gradient and path on every draw from p.contorno. It sizes the shape from the
 * first ring of each polygon and anchors it on the right.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.min

/** Silhueta da província desenhada no Canvas a partir do contorno. */
class SilhuetaView(ctx: Context, private val p: Provincia) : View(ctx) {
    private val fundo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val forma = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C9A25B"); alpha = 230
    }
    private val borda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f
    }

    override fun onDraw(c: Canvas) {
        // fundo: gradiente escuro
        fundo.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(),
            Color.parseColor("#2B2B2B"), Color.parseColor("#6E1A20"), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fundo)

        // Longitudes are scaled by the cosine of p.rotulo.second, taken as degrees; at 60 a 2°
        // span counts as 1 unit.
        val cosL = cos(Math.toRadians(-p.rotulo.second))
        // o primeiro anel de cada polígono define o enquadre
        val lons = p.contorno.flatMap { poly -> poly[0].map { it[0] } }
        val lats = p.contorno.flatMap { poly -> poly[0].map { it[1] } }
        val wGeo = (lons.max() - lons.min()) * cosL
        val hGeo = lats.max() - lats.min()
        val margem = height * 0.12f
        // Takes the tighter limit: 60% of the width, or the height minus top and bottom margins.
        // For a 1000×500 view with wGeo 2 and hGeo 1 this is min(300, 380) = 300.
        val escala = min(width * 0.6f / wGeo.toFloat(), (height - 2 * margem) / hGeo.toFloat())
        val w = wGeo.toFloat() * escala
        val ox = width - margem - w          // ancora na direita (~40% livre)

        // EVEN_ODD: anéis sobrepostos dentro da forma viram "furos" na silhueta
        val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        p.contorno.forEach { poly ->
            poly.forEach { anel ->
                anel.forEachIndexed { i, pt ->
                    val x = (ox + ((pt[0] - lons.min()) * cosL).toFloat() * escala)
                    // Latitude is flipped because screen y grows downward, so the maximum latitude
                    // lands at margem.
                    val y = ((lats.max() - pt[1]).toFloat() * escala) + margem
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
            }
        }
        // Fill first, then stroke, so the white edge stays on top.
        c.drawPath(path, forma)
        c.drawPath(path, borda)
    }
}
