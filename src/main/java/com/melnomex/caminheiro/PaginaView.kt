/*
 * Draws a decorative paper page entirely with Canvas calls into an off-screen bitmap, then copies
 * that bitmap to the screen and writes the page number on top at every draw. onDraw builds the
 * bitmap through desenharPapel only when cache is null, and onSizeChanged clears cache so the next
 * draw rebuilds it at the new size. The layers are painted in a fixed order, so the border, spine
 * shadow and stitches always sit over the background, waves and rings. A fixed random seed makes
 * the grain come out the same on every rebuild.
 */
package com.melnomex.caminheiro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * Uma página desenhada em código (sem PNGs), guardada em cache como bitmap.
 * Camadas, todas em baixa alpha: fundo creme radial, grão de papel, linhas onduladas
 * horizontais, anéis ondulados concêntricos, rosa-dos-ventos, borda dupla com a marca
 * repetida, sombra da lombada à esquerda e pontos de costura. Por cima, o número da página.
 */
@SuppressLint("ViewConstructor")
class PaginaView(ctx: Context, private val marca: String, var numero: Int) : View(ctx) {

    /**
     * Paint for the page number. Its text size is set in onDraw in dp, because density is only
     * read after this initialiser.
     */
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7A6A55")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        letterSpacing = 0.2f
    }
    /**
     * A null value means the paper must be drawn again. The view owns this bitmap and recycles it
     * only when its size changes.
     */
    private var cache: Bitmap? = null
    private val density = resources.displayMetrics.density

    init { // NÃO é controlo de acessibilidade — não aparece na lista do TalkBack.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Recycling frees the old pixels before the reference is dropped. The next onDraw finds
        // null and draws the paper at the new size.
        cache?.recycle(); cache = null
    }

    private fun desenharPapel(w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val W = w.toFloat(); val H = h.toFloat()
        // With the fixed seed 11, every rebuild and every page gets the same grain positions and
        // colours.
        val p = Random(11)

        // ===== CAMADA 1 — fundo creme em gradiente radial, centrado um pouco acima e à direita.
        run {
            val cx = W * 0.55f; val cy = H * 0.40f
            val raio = maxOf(W, H) * 0.80f   // mais largo que as outras camadas centradas
            val pb = Paint()
            pb.shader = RadialGradient(
                cx, cy, raio,
                intArrayOf(
                    Color.parseColor("#FAF6EC"),  // centro: CREME QUENTE (quase branco)
                    Color.parseColor("#F1EAD8"),  // meio: creme um tom
                    Color.parseColor("#E6DCC4")   // borda: bege muito suave (sem fio!)
                ),
                floatArrayOf(0f, 0.7f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, W, H, pb)
        }
        // Grão de papel (sutil, em todo o papel)
        run {
            val pg = Paint(Paint.ANTI_ALIAS_FLAG)
            // There is one speck per 900 px², capped at 4000. For example, 1080×1920 gives
            // 2,073,600/900 = 2304 specks, while anything above 3.6 Mpx uses the full 4000.
            val n = (w * h / 900).coerceAtMost(4000)
            repeat(n) {
                pg.color = if (p.nextBoolean()) Color.argb(14, 120, 90, 40) else Color.argb(18, 255, 255, 255)
                c.drawCircle(p.nextFloat() * W, p.nextFloat() * H, (0.4f + p.nextFloat()) * density * 0.6f, pg)
            }
        }
        // ===== CAMADA 2 — linhas onduladas horizontais finas, baixa alpha, alternando
        //       verde-floresta e vermelho-selo.
        run {
            val pl = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = density * 0.7f
            }
            var y = 0f; var i = 0
            // The lines are 9dp apart and continue 20dp past the bottom. Because each line sways
            // up to 5dp, this keeps the bottom edge from showing a gap.
            while (y < H + 20 * density) {
                pl.color = if (i % 2 == 0) Color.argb(22, 31, 107, 90)   // verde-floresta esbatido
                           else            Color.argb(18, 179, 18, 31)    // vermelho-selo esbatido
                val ln = Path(); ln.moveTo(0f, y)
                var x = 0f
                while (x <= W) {
                    // Each line's phase is shifted by i·0.7, so neighbouring lines do not ripple
                    // in step. The wavelength is 2π·26dp, about 163dp.
                    ln.lineTo(x, y + (5f * density) * sin(x / (26f * density) + i * 0.7)
                        .toFloat())
                    x += 3 * density
                }
                c.drawPath(ln, pl)
                y += 9 * density; i++
            }
        }
        // ===== CAMADAS RADIAIS — 14 anéis ondulados concêntricos em verde-floresta (#1F6B5A)
        //       e vermelho-selo (#B3121F), baixa alpha, com frequência e fase diferentes por anel.
        run {
            val cx = W * 0.5f; val cy = H * 0.45f
            val Rmax = W * 0.42f
            val pc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = density * 0.8f
            }
            for (s in 0 until 14) {
                pc.color = when {
                    s % 3 == 0 -> Color.argb(30, 179, 18, 31)    // VERMELHO-SELO
                    else       -> Color.argb(28, 31, 107, 90)    // VERDE-FLORESTA
                }
                // The base radius grows from 0.35·Rmax at s=0 to 1.0·Rmax at s=13. The outermost
                // ring therefore reaches 0.42·W, plus the 0.06·Rmax wave.
                val baseR = (0.35f + s * 0.05f) * Rmax
                val onda = 0.06f * Rmax                                // amplitude fina
                // The value of s % 4 cycles the wave count through 18, 24, 30 and 36 per turn.
                val freq = 18 + (s % 4) * 6                            // 18 a 36 ondas por volta
                val fase = s * 0.4                                     // OFFSET UNICO por camada
                val path = Path()
                var th = 0.0
                // The upper bound is slightly above 2π. The last segment therefore overlaps the
                // start, which closes the ring visually without path.close().
                while (th <= 2 * Math.PI + 0.02) {                      // pouco mais de uma volta (2 pi)
                    val r = baseR + onda * sin(freq * th + fase).toFloat()
                    val x = cx + r * cos(th).toFloat()
                    val y = cy + r * sin(th).toFloat()
                    // th starts at exactly 0.0, so this equality holds only for the first sample,
                    // which moves the pen. Every later sample draws a line.
                    if (th == 0.0) path.moveTo(x, y) else path.lineTo(x, y)
                    th += 0.01
                }
                c.drawPath(path, pc)
            }
        }
        // ROSA-DOS-VENTOS (marca quase imperceptivel, centrada nos anéis)
        run {
            val pm = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.argb(34, 90, 26, 31)
                strokeWidth = density * 1.6f
            }
            // R is 0.3 of the rings' Rmax. This places the compass circle just inside the smallest
            // ring, which sits at 0.35·Rmax.
            val cx = W * 0.5f; val cy = H * 0.45f; val R = 0.3f * (W * 0.42f)
            c.drawCircle(cx, cy, R, pm)
            for (i in 1..2) {           // meridianos
                val r = R * i / 3f
                // The ellipses are full height, with half-widths of R/3 and 2R/3, and they stand
                // in for meridians.
                c.drawOval(RectF(cx - r, cy - R, cx + r, cy + R), pm)
            }
            c.drawLine(cx - R, cy, cx + R, cy, pm); c.drawLine(cx, cy - R, cx, cy + R, pm)
            // estrela pontiaguda (bússola)
            val star = Path()
            repeat(16) { i ->
                val ang = i * Math.PI / 8 - Math.PI / 2
                // The 16 vertices start at the top, −π/2, and alternate between points and notches
                // at 0.22R. Even i divisible by 4 gives the four cardinal points at 1.5R, and the
                // other even i give the diagonals at 1.15R.
                val rr = if (i % 2 == 0) (if (i % 4 == 0) R * 1.5f else R * 1.15f) else R * 0.22f
                val x = cx + rr * cos(ang).toFloat(); val y = cy + rr * sin(ang).toFloat()
                if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close(); c.drawPath(star, pm)
        }
        // ===== CAMADA 6 — borda dupla fina (perimetro) e a marca repetida nas margens
        //       de cima e de baixo.
        // Faixa esquerda REDUZIDA e FINA (~13dp) — preservar mais area util
        run {
            val pg = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
            // 2 fios de margem (vermelho-selo fino, verde-floresta por dentro)
            pg.strokeWidth = density * 1.2f; pg.color = Color.argb(110, 90, 26, 31)
            // The outer frame's left edge is at 13dp, the same width as the spine shadow strip.
            // The inner frame sits 3dp further inside on every side.
            c.drawRect(13 * density, 5 * density, W - 5 * density, H - 5 * density, pg)
            pg.strokeWidth = density * 0.6f; pg.color = Color.argb(90, 31, 107, 90)
            c.drawRect(16 * density, 8 * density, W - 8 * density, H - 8 * density, pg)
            // Marca repetida em texto miúdo, recortada entre a faixa esquerda e a borda direita.
            val pw = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(95, 90, 26, 31)     // quase imperceptivel ao longe
                textSize = density * 4.6f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.1f
            }
            // The text is repeated until it has at least 600 characters, so it runs past the clip.
            // The separator keeps each piece non-empty, so the loop also ends when marca is empty.
            val faixa = StringBuilder(); while (faixa.length < 600) faixa.append("$marca · ")
            val line = faixa.toString()
            c.save(); c.clipRect(13 * density, 0f, W - 5 * density, H)
            // The baseline is at 4dp, so the top line sits in the margin above the outer frame at
            // 5dp. The bottom line is placed one text height plus 0.5dp below the lower frame.
            c.drawText(line, 2 * density + 13 * density, 5 * density - 1 * density, pw)
            c.drawText(line, 2 * density + 13 * density, H - 5 * density + pw.textSize + density * 0.5f, pw)
            c.restore()
        }
        val pa = Paint()
        // The spine shadow fades from 0x66 black at x=0, through 0x22 at 40%, to transparent at
        // 13dp. It is drawn after the frames, so it also darkens their left edge.
        pa.shader = LinearGradient(0f, 0f, 13 * density, 0f,
            intArrayOf(Color.parseColor("#66000000"), Color.parseColor("#22000000"), Color.TRANSPARENT),
            floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, 13 * density, H, pa)
        // ===== CAMADA 8 — pontos de costura: linha de pontos castanhos na margem
        //       esquerda (a cada 14dp).
        run {
            val pr = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(120, 120, 100, 70)
            }
            // The stitches start 30dp from the top, repeat every 14dp, and sit at x=4dp inside the
            // shadow strip.
            var ky = 30 * density
            while (ky < H) {
                c.drawCircle(4 * density, ky, density * 1.1f, pr)
                ky += 14 * density
            }
        }
        return bmp
    }

    override fun onDraw(canvas: Canvas) {
        // Before layout the size is zero, and creating a zero-sized bitmap would throw.
        if (width == 0 || height == 0) return
        // The paper is drawn only once for each size, and later frames only copy the bitmap.
        val bmp = cache ?: desenharPapel(width, height).also { cache = it }
        canvas.drawBitmap(bmp, 0f, 0f, null)
        num.textSize = 10 * density
        // The format pads the number to two digits, so 7 is drawn as "— 07 —". The number is drawn
        // 4dp right of centre and 9dp above the bottom. It is drawn every frame, so changing
        // numero never requires rebuilding the bitmap.
        canvas.drawText("— %02d —".format(numero), width / 2f + 4 * density, height - 9 * density, num)
    }
}
