/*
 * Loads a remote image into an ImageView through an in-memory LRU keyed by URL, a disk copy under
 * cacheDir/fotos named by the URL's SHA-1 hex, and an HTTP download on a three-thread pool.
 * Decoding is downsampled to the target width, and the result is posted to the main thread. There
 * the view's tag, holding the latest requested URL, discards results meant for an earlier request.
 */
package com.melnomex.caminheiro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

// Carregador de imagens com cache em disco e em memória.
object Imagem {
    /**
     * The budget is 24 MiB counted in bitmap bytes; a 1000×750 ARGB_8888 bitmap takes 3,000,000
     * bytes.
     */
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(k: String, b: Bitmap) = b.byteCount
    }
    private val fila = Executors.newFixedThreadPool(3)
    private val ui = Handler(Looper.getMainLooper())

    private fun chave(url: String): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

    // Carrega e exibe no alvo; nunca joga erro (se falhar, o alvo fica como
    // estava). falhou = função chamada na thread principal quando não há imagem.
    fun carregar(ctx: Context, url: String, alvo: ImageView, larguraPx: Int,
                 falhou: () -> Unit = {}) {
        // The tag marks the latest request, so a late result for a reused view is discarded.
        alvo.tag = url
        mem.get(url)?.let { alvo.setImageBitmap(it); return }
        val dir = File(ctx.cacheDir, "fotos").apply { mkdirs() }
        val arq = File(dir, chave(url))
        fila.execute {
            val bmp = try {
                // A zero-length file counts as missing and is downloaded again.
                if (!arq.exists() || arq.length() == 0L) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000; conn.readTimeout = 15000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "PassaporteDoCorredor/0.4 (app de teste; Exemplo)")
                    if (conn.responseCode != 200) { conn.disconnect(); throw IllegalStateException("HTTP ${conn.responseCode}") }
                    // Writing to .tmp and then renaming keeps a partial download from being read
                    // as a complete file.
                    val tmp = File(arq.path + ".tmp")
                    conn.inputStream.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
                    tmp.renameTo(arq)
                    conn.disconnect()
                }
                // Decodifica já reduzido à largura do alvo (cabe na memória).
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(arq.path, opts)
                var escala = 1
                // Doubles the sample size while the decoded width stays at least larguraPx. A 4000
                // px image for 900 px gives 4, which decodes to 1000 px.
                while (opts.outWidth / (escala * 2) >= larguraPx) escala *= 2
                // A file that is no image (an error page) is deleted, so the next load downloads it again.
                BitmapFactory.decodeFile(arq.path, BitmapFactory.Options().apply { inSampleSize = escala }) ?: run { arq.delete(); null }
            } catch (e: Throwable) { null }
            ui.post {
                if (bmp != null) {
                    // The bitmap is cached even when the view has moved on to another URL.
                    mem.put(url, bmp)
                    if (alvo.tag == url) alvo.setImageBitmap(bmp)
                } else if (alvo.tag == url) falhou()
            }
        }
    }
}
