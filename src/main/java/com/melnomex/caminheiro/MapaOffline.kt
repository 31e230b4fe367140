/*
 * Keeps the offline map of the active country (Pacote.pais) in the app's files folder and
 * downloads it from a server. servidor reads a manifest, and baixar walks its entries, keeping
 * only names in ARQUIVOS. Each file streams into a "<nome>.parte" file, which resumes with an HTTP
 * Range header, is renamed to its final name when its size matches, and versao.json is written at
 * the end. The volatile baixando flag is set while baixar runs, is reported by info and makes a
 * second call return at once. Every path follows Pacote.pais at call time.
 */
package com.melnomex.caminheiro

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Download do MAPA COMPLETO (tiles + malha de ruas) do país ativo.
 */
object MapaOffline {

    // quais arquivos compõem o mapa do país ativo: tiles + "ruas.bin".
    private val TILES = mapOf("AO" to "angola.pmtiles", "PT" to "portugal.pmtiles")
    /**
     * A getter, so it is rebuilt on each read and follows the current country; an unknown country
     * falls back to the Angola tiles name. Index 0 is always the tiles file, which tiles() relies
     * on.
     */
    val ARQUIVOS: List<String> get() = listOf(TILES[Pacote.pais] ?: "angola.pmtiles", "ruas.bin")

    // diretório do mapa do país ATIVO: AO usa "mapa/" (raiz);
    // os outros países usam "mapa/<país>/".
    fun dir(ctx: Context): File =
        (if (Pacote.pais == "AO") File(ctx.filesDir, "mapa") else File(ctx.filesDir, "mapa/${Pacote.pais}")).apply { mkdirs() }
    // arquivo de tiles do país ATIVO
    fun tiles(ctx: Context): File = arquivo(ctx, ARQUIVOS[0])
    // servidor: AO sem parâmetro; os outros países com ?pais=
    private fun sufixo(): String = if (Pacote.pais == "AO") "" else "?pais=${Pacote.pais}"
    /**
     * Mirrors dir() on the server side: AO files sit at /mapa/, and PT files sit at /mapa/PT/.
     */
    private fun pasta(): String = if (Pacote.pais == "AO") "" else "${Pacote.pais}/"
    fun arquivo(ctx: Context, nome: String): File = File(dir(ctx), nome)
    /**
     * Checks presence only, not sizes, so a truncated file still counts as ready.
     */
    fun pronto(ctx: Context): Boolean = ARQUIVOS.isEmpty() || ARQUIVOS.all { arquivo(ctx, it).exists() }
    /**
     * Missing files count as 0, and ".parte" files are never counted.
     */
    fun bytes(ctx: Context): Long = ARQUIVOS.sumOf { arquivo(ctx, it).let { f -> if (f.exists()) f.length() else 0L } }

    @Volatile var baixando = false

    /** estado do mapa: o que já existe e quanto ocupa. */
    fun info(ctx: Context): String {
        val t = tiles(ctx)
        val r = arquivo(ctx, "ruas.bin")
        return JSONObject()
            .put("tiles", t.exists()).put("ruas", r.exists())
            .put("bytes", bytes(ctx)).put("baixando", baixando).toString()
    }

    /** consulta o servidor: lista de arquivos que precisam estar no celular.
     *  Faz acesso à rede. null = falha ou resposta inesperada. */
    fun servidor(base: String): JSONObject? = try {
        // For example, PT asks "$base/api/mapa?pais=PT" and AO asks "$base/api/mapa".
        val con = URL("$base/api/mapa${sufixo()}").openConnection() as HttpURLConnection
        con.connectTimeout = 6000; con.readTimeout = 8000
        val code = con.responseCode
        val body = if (code == 200) con.inputStream.bufferedReader().readText() else null
        con.disconnect()
        // A 404 becomes {"completo": false}, so baixar reports "not available" instead of "no
        // connection". Any other non-200 code gives null, and malformed JSON throws, which the
        // catch turns into null.
        if (code == 404) JSONObject().put("completo", false) else body?.let { JSONObject(it) }
    } catch (e: Throwable) { null }

    /** Baixa os arquivos do manifesto que o app conhece. progresso(atual
     *  Bytes, total) em bytes. Retorna null se ok, ou a mensagem de erro.
     *  Retoma arquivo .parte se interromper. */
    fun baixar(ctx: Context, base: String, progresso: (Long, Long) -> Unit): String? {
        synchronized(this) { if (baixando) return "O mapa já está a ser baixado."; baixando = true }
        try {
            val man = servidor(base) ?: return "Sem ligação com o servidor. Tente de novo com internet."
            if (!man.optBoolean("completo", false)) return "O mapa offline ainda não está disponível no servidor."
            val lista = man.getJSONArray("arquivos")
            // total do progresso: soma de todos os arquivos do manifesto
            var total = 0L
            for (i in 0 until lista.length()) total += lista.getJSONObject(i).getLong("bytes")
            var feitos = 0L
            for (i in 0 until lista.length()) {
                val m = lista.getJSONObject(i)
                val nome = m.getString("nome"); val tam = m.getLong("bytes")
                if (nome !in ARQUIVOS) continue                     // arquivo desconhecido pelo app: ignora
                val destino = arquivo(ctx, nome)
                // A file already present with the exact size is counted and skipped, so a rerun
                // only fetches what is missing.
                if (destino.exists() && destino.length() == tam) { feitos += tam; progresso(feitos, total); continue }
                val parte = File(dir(ctx), "$nome.parte")
                // A partial larger than the expected size cannot be resumed, so it is dropped and
                // the download starts from zero.
                if (parte.exists() && parte.length() > tam) parte.delete()
                var tentativas = 0
                while (parte.length() < tam) {
                    var con: HttpURLConnection? = null
                    try {
                        con = URL("$base/mapa/${pasta()}$nome").openConnection() as HttpURLConnection
                        con.connectTimeout = 10000; con.readTimeout = 30000
                        // With 1000 bytes already saved, this asks for "bytes=1000-", and a 206
                        // answer is appended to the partial.
                        if (parte.length() > 0) con.setRequestProperty("Range", "bytes=${parte.length()}-")
                        val code = con.responseCode
                        // A 200 answer sends the whole file, so the partial is deleted;
                        // parte.exists() is then false, and the stream below opens without append.
                        if (code == 200 && parte.length() > 0) parte.delete()  // servidor não retomou: recomeça
                        if (code != 200 && code != 206) { con.disconnect(); return "O servidor não entregou o mapa (HTTP $code)." }
                        con.inputStream.use { input ->
                            FileOutputStream(parte, parte.exists()).use { out ->
                                val buf = ByteArray(262144); var n: Int
                                while (input.read(buf).also { n = it } >= 0) {
                                    out.write(buf, 0, n)
                                    progresso(feitos + parte.length(), total)
                                }
                            }
                        }
                        con.disconnect()
                        // An answer that ends short without an error would only come back short
                        // again, so the loop stops and the check below reports it.
                        if (parte.length() < tam) break
                    } catch (e: Exception) {
                        con?.disconnect()
                        // A failed attempt leaves the partial on disk. After 5 failures, the next
                        // tap on Baixar resumes from there; otherwise the code waits 3 s and
                        // retries.
                        tentativas++
                        if (tentativas >= 5) return "A ligação caiu. Toque em Baixar de novo: continua de onde parou."
                        Thread.sleep(3000)
                    }
                }
                // The loop ends at length >= tam or after a short answer, so this catches a file
                // that came short or grew past the expected size.
                if (parte.length() != tam) return "O arquivo do mapa veio incompleto. Tente de novo."
                // The old file is removed first so the rename is not blocked by an existing
                // target.
                destino.delete(); parte.renameTo(destino)
                feitos += tam; progresso(feitos, total)
            }
            // The manifest is saved only after every known file has been completed.
            File(dir(ctx), "versao.json").writeText(man.toString())
            return null
        } finally { baixando = false }
    }

    /** apaga o mapa do país ATIVO do celular. */
    fun apagar(ctx: Context) { dir(ctx).listFiles()?.filter { it.isFile }?.forEach { it.delete() } }
}
