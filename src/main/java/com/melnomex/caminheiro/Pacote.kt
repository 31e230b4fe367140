/*
 * Keeps per-country data packages under the app's files folder, downloads them from a server and
 * reads them back, falling back to bundled assets. The country code in pais chooses both the local
 * folder built by dir and every server path, so escolher must run before reading or updating
 * another country. atualizar compares one version for the whole country and rewrites every listed
 * file when it changes. atualizarCidade does the same for a single file, using its own .versao
 * sidecar. Downloads stream to a .tmp file and are then renamed into place, and failures come back
 * as a message string rather than an exception.
 */
package com.melnomex.caminheiro

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Pacote {
    /**
     * This is the default until escolher is called, and changing it redirects both local reads and
     * server requests.
     */
    var pais = "AO"
    private set

    /** Array JSON de países da última listagem obtida do servidor. */
    var ultimaLista: String? = null
    private set

    fun escolher(codigo: String) { pais = codigo }

    /**
     * mkdirs runs on every call, so callers never need to check that the folder exists.
     */
    fun dir(ctx: Context) = File(ctx.filesDir, "pacotes/$pais").apply { mkdirs() }

    /** Ficheiro `nome` dentro de `pasta`; recusa nomes que saiam dela. */
    private fun dentro(pasta: File, nome: String): File {
        val f = File(pasta, nome)
        // The appended separator makes a sibling sharing the prefix fail, such as pacotes/AO2
        // against pacotes/AO, and so does any name like ../x that resolves outside the folder.
        if (!f.canonicalPath.startsWith(pasta.canonicalPath + File.separator))
            throw IllegalStateException("Nome inválido: $nome")
        return f
    }

    /** Há cópia descarregada. */
    fun temLocal(ctx: Context) = File(dir(ctx), "versao.txt").exists()

    /** Lê do pacote descarregado ou, na falta, dos assets do APK. */
    fun ler(ctx: Context, nome: String): String {
        val f = File(dir(ctx), nome)
        // A downloaded file wins over the bundled asset, and assets.open throws if the name is not
        // bundled either.
        return if (f.exists()) f.readText()
        else ctx.assets.open(nome).bufferedReader().readText()
    }

    /** Lê só ficheiros descarregados (ou null). */
    fun lerArquivo(ctx: Context, nome: String): String? {
        val f = File(dir(ctx), nome)
        return if (f.exists()) f.readText() else null
    }

    /** Refresca o pacote de uma cidade.
     *  Compara a versão servida com a da última cópia local: sem edição
     *  no servidor = sem re-download. Devolve null se ok, senão a mensagem de erro. */
    fun atualizarCidade(ctx: Context, base: String, id: String,
                        progresso: (Int) -> Unit): String? = try {
        val meta = run {
            val c = abrir("$base/api/paises/$pais/cidades/$id")
            try {
                if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
                JSONObject(c.inputStream.bufferedReader().readText())
            } finally { c.disconnect() }
        }
        val arm = meta.getString("arquivo")
        // The floor of 1 keeps the percentage division from dividing by zero when the server
        // reports 0 bytes.
        val total = meta.getLong("bytes").coerceAtLeast(1L)
        val pasta = dir(ctx)
        // arquivo comes from the server, so both the target and its sidecar go through the folder
        // check.
        val destino = dentro(pasta, arm)
        val vcaminho = dentro(pasta, "$arm.versao")
        // The download is skipped only when the sidecar matches the served version and the file
        // exists, so a missing sidecar or a deleted file forces a fresh download.
        if (!(vcaminho.exists() && vcaminho.readText() == meta.getString("versao")
                && destino.exists())) {
            val c = abrir("$base/pacotes/$pais/$arm")
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            val temp = dentro(pasta, "$arm.tmp")
            var feito = 0L
            c.inputStream.use { inp ->
                temp.outputStream().use { out ->
                    val buf = ByteArray(32768); var n: Int
                    while (inp.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); feito += n
                        // With total 200000, the first 32768-byte chunk reports 16, and the cap
                        // holds at 100 if more bytes arrive than announced.
                        progresso((100 * feito / total).toInt().coerceAtMost(100))
                    }
                }
            }
            temp.renameTo(destino)
            // The version is written after the rename, so an interrupted download keeps the old
            // version and is retried on the next call.
            vcaminho.writeText(meta.getString("versao"))
        }
        null
    } catch (e: Exception) { e.message ?: e.javaClass.simpleName }

    private fun abrir(u: String): HttpURLConnection =
        (URL(u).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 7 s to connect and 30 s between reads.
            connectTimeout = 7000; readTimeout = 30000
            setRequestProperty("User-Agent", "Carimbapp/0.8")
        }

    /** Descobre os países que o servidor publica. null = abaixo.
     *  Guarda o array de países em ultimaLista. */
    fun paises(base: String): List<Pais>? = runCatching {
        val c = abrir("$base/api/paises")
        // A non-200 status gives the same null as any exception caught by runCatching.
        if (c.responseCode != 200) { c.disconnect(); return@runCatching null }
        val txt = c.inputStream.bufferedReader().use { it.readText() }
        c.disconnect()
        val arr = JSONObject(txt).getJSONArray("paises")
        // The array is stored before the entries are parsed, so a malformed entry still updates
        // ultimaLista while the function returns null.
        ultimaLista = arr.toString()
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            val nomesObj = p.getJSONObject("nomes")
            Pais(p.getString("codigo"),
                nomesObj.keys().asSequence().associateWith { nomesObj.getString(it) },
                p.optString("bandeira"), p.getBoolean("disponivel"))
        }
    }.getOrNull()

    /** Descarrega tudo se houver versão nova. Devolve null se ok. */
    fun atualizar(ctx: Context, base: String, progresso: (String, Int) -> Unit): String? = try {
        val manifest = JSONObject(abrir("$base/api/paises/$pais").let {
            try {
                if (it.responseCode != 200) throw IllegalStateException("HTTP ${it.responseCode}")
                it.inputStream.bufferedReader().readText()
            } finally { it.disconnect() }
        })
        val versaoNova = manifest.getString("versao")
        val versaoVelha = File(dir(ctx), "versao.txt")
        if (versaoVelha.exists() && versaoNova == versaoVelha.readText()) null
        else {
            val arquivos = manifest.getJSONArray("arquivos")
            // Bytes are summed over all files, so progress is one percentage for the whole
            // country, reported alongside the current file name.
            val totalBytes = (0 until arquivos.length())
                .sumOf { arquivos.getJSONObject(it).getLong("bytes") }
                .coerceAtLeast(1L)
            var feito = 0L
            for (i in 0 until arquivos.length()) {
                val nome = arquivos.getJSONObject(i).getString("nome")
                val c = abrir("$base/pacotes/$pais/$nome")
                if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode} em $nome")
                val destino = dentro(dir(ctx), nome)
                val temp = dentro(dir(ctx), "$nome.tmp")
                c.inputStream.use { inp ->
                    temp.outputStream().use { out ->
                        val buf = ByteArray(32768); var n: Int
                        while (inp.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); feito += n
                            progresso(nome, (100 * feito / totalBytes).toInt().coerceAtMost(100))
                        }
                    }
                }
                // Tudo-ou-nada por ficheiro: só renomeia depois de completo.
                temp.renameTo(destino)
            }
            // A failure partway through leaves earlier files already replaced but the old version
            // in place, so the next call downloads everything again.
            File(dir(ctx), "versao.txt").writeText(versaoNova)
            null
        }
    } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
}
