/*
 * Keeps stamp changes as a JSON queue in Banco's config and pushes them to the server. guardar and
 * apagar append entries under pendLock. sincronizar snapshots the queue, sends it outside the
 * lock, then removes only the entries it sent. Afterwards it stores the downloaded account.
 * enviarEmSegundoPlano runs this on a new thread.
 */
package com.melnomex.caminheiro

import android.content.Context
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Os carimbos do livro vão para uma fila local (`livro_pendentes`, ops
 * `gravar`/`apagar`). Ao sincronizar, a fila é enviada e só as ações
 * enviadas saem dela; as que entraram entretanto ficam para a próxima vez.
 * A conta baixada do servidor fica em `livro_conta`.
 */
object CarimbosLivro {
    private const val PEND_KEY = "livro_pendentes"
    private val pendLock = Any()

    /**
     * A stored value that fails to parse is read as an empty queue, so the next write replaces it.
     */
    private fun fila(banco: Banco): JSONArray = try {
        JSONArray(banco.config(PEND_KEY, "[]"))
    } catch (_: Throwable) { JSONArray() }

    /** Enfileira gravações de carimbos. */
    @Throws(JSONException::class)
    fun guardar(banco: Banco, lista: JSONArray) = synchronized(pendLock) {
        val f = fila(banco)
        for (i in 0 until lista.length())
            f.put(JSONObject().put("op", "gravar").put("c", lista.getJSONObject(i)))
        banco.setConfig(PEND_KEY, f.toString())
    }

    /** Enfileira um apagar. */
    @Throws(JSONException::class)
    fun apagar(banco: Banco, chave: String) = synchronized(pendLock) {
        val f = fila(banco)
        f.put(JSONObject().put("op", "apagar").put("chave", chave))
        banco.setConfig(PEND_KEY, f.toString())
    }

    /** Envia a fila e baixa a conta do livro; só com sessão iniciada. */
    @Throws(JSONException::class)
    fun sincronizar(banco: Banco, sync: Sincronizador) {
        // Returns early, doing nothing, when there is no profile or no token.
        banco.perfil()?.token ?: return

        // Only the snapshot is taken under the lock, so the network send does not block guardar or
        // apagar.
        val acoes = synchronized(pendLock) { fila(banco) }
        // If sending returns false, the queue stays whole for the next attempt.
        if (acoes.length() > 0 && sync.enviarCarimbosLivro(acoes)) {
            synchronized(pendLock) {
                val agora = fila(banco)
                val restam = JSONArray()
                // Keeps the entries appended since the snapshot. For example, if 3 were sent and
                // the queue now holds 5, indices 3 and 4 stay.
                for (i in acoes.length() until agora.length()) restam.put(agora.get(i))
                banco.setConfig(PEND_KEY, restam.toString())
            }
        }
        // The download runs even when nothing was sent or sending failed. A null result leaves the
        // previous livro_conta in place.
        sync.baixarCarimbosLivro()?.let { banco.setConfig("livro_conta", it) }
    }

    fun enviarEmSegundoPlano(ctx: Context, banco: Banco) {
        thread {
            // Every error is ignored here. Unsent actions stay in the stored queue for a later
            // call.
            try { sincronizar(banco, Sincronizador(banco)) } catch (_: Throwable) {}
        }
    }
}
