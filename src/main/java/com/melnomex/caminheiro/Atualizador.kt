package com.melnomex.caminheiro

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Atualização do app: consulta o servidor e, se houver versão nova, baixa o
 * próprio APK. A instalação usa a [android.content.pm.PackageInstaller] e a
 * confirmação é pedida pelo sistema, em cima da tela.
 */
object Atualizador {

    /** código de versão deste app instalado. */
    fun versaoAtual(ctx: Context): Int {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return info.longVersionCode.toInt()
    }

    /**
     * Pergunta ao servidor se existe versão mais nova. **Nunca lança**: sem rede,
     * o app segue funcionando e simplesmente não atualiza agora.
     */
    fun procurar(ctx: Context, base: String): VersaoNova? = runCatching {
        val con = (URL("$base/api/versao").openConnection() as HttpURLConnection)
            .apply { connectTimeout = 6000; readTimeout = 8000 }
        if (con.responseCode != 200) { con.disconnect(); return null }
        val json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
        con.disconnect()
        val nova = VersaoNova(
            json.getInt("versionCode"),
            json.getString("versionName"),
            json.optString("notas"),
            json.optLong("bytes"),
        )
        if (nova.codigo <= versaoAtual(ctx)) null else nova
    }.getOrNull()

    fun podeInstalar(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    fun abrirPermissao(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
    }

    /**
     * Baixa o APK e entrega para a instalação **sem passar por arquivo nenhum**:
     * os bytes vão do servidor direto para uma sessão de instalação.
     *
     * Bloqueia a thread que chamou — chame de uma thread de fundo. O progresso
     * vem por [progresso] (0–100), e o porquê de ter falhado volta como texto.
     */
    fun baixarEInstalar(activity: Activity, base: String, progresso: (Int) -> Unit): String? {
        return try {
            val con = (URL("$base/apk/atual.apk").openConnection() as HttpURLConnection)
                .apply { connectTimeout = 8000; readTimeout = 30000 }
            if (con.responseCode != 200) return "O servidor não entregou o APK (HTTP ${con.responseCode})."
            val total = con.contentLengthLong

            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setAppPackageName(activity.packageName) }
            val sessionId = installer.createSession(params)

            installer.openSession(sessionId).use { sessao ->
                sessao.openWrite("passaporte.apk", 0, if (total > 0) total else -1).use { saida ->
                    con.inputStream.use { entrada ->
                        val buf = ByteArray(65536)
                        var feito = 0L
                        while (true) {
                            val n = entrada.read(buf)
                            if (n < 0) break
                            saida.write(buf, 0, n)
                            feito += n
                            if (total > 0) progresso((feito * 100 / total).toInt())
                        }
                    }
                    sessao.fsync(saida)
                }
                // commit() só *agenda* a instalação: quem confirma depois é a tela.
                sessao.commit(resultado(activity, sessionId).intentSender)
            }
            null
        } catch (e: Exception) {
            "Falhou ao baixar a atualização (${e.javaClass.simpleName})."
        }
    }

    private fun resultado(activity: Activity, sessionId: Int): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(
            activity, sessionId, Intent(ACAO).setPackage(activity.packageName), flags
        )
    }

    /**
     * Registra quem ouve o fim da instalação. Devolve o receiver registrado,
     * para que possa ser desregistrado depois.
     */
    fun registrar(activity: Activity, aoTerminar: (mensagem: String) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, it: Intent) {
                when (it.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // O sistema pede que o usuário confirme a instalação.
                        val chamada = if (Build.VERSION.SDK_INT >= 33)
                            it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                        else @Suppress("DEPRECATION") it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (chamada != null) activity.startActivity(chamada.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    PackageInstaller.STATUS_SUCCESS -> aoTerminar("Atualizado.")
                    else -> {
                        val motivo = it.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "cancelada"
                        aoTerminar("A atualização não terminou: $motivo")
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, IntentFilter(ACAO), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(receiver, IntentFilter(ACAO))
        }
        return receiver
    }

    private const val ACAO = "com.melnomex.caminheiro.INSTALACAO"
}
