/*
 * Test support: one server replacement per test JVM, the app started as a person starts it, and
 * waiting, reading and tapping on what the screen shows.
 */
package com.melnomex.caminheiro

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.melnomex.caminheiro.stubs.Servidor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Apoio {
    val servidor: Servidor by lazy { Servidor().iniciar() }

    /** Abre o app com o servidor apontado para [url]; sem [pais], é a primeira vez. */
    fun abrir(pais: String? = "AO", url: String = servidor.url): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Banco(app).apply {
            setConfig("servidor", url)
            if (pais != null) { setConfig("idioma", "pt"); setConfig("pais", pais); setConfig("pais_nome", pais) }
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Abre o app e espera pela página inicial. */
    fun inicio(pais: String = "AO"): MainActivity = abrir(pais).get().also { a -> esperar(a, "Passaporte") }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Espera até a tela mostrar [texto] (ou a condição valer), a correr o que foi posto na thread principal. */
    fun esperar(a: Activity, texto: String? = null, seg: Int = 20, cond: () -> Boolean = { textos(a).any { it.contains(texto!!) } }) {
        val fim = System.currentTimeMillis() + seg * 1000
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > fim) fail("Não apareceu: $texto\nNa tela: ${textos(a)}")
            Thread.sleep(20)
        }
    }

    fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    fun textos(a: Activity): List<String> =
        vistas(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /** Toca na primeira vista cujo texto começa por [texto]. */
    fun tocar(a: Activity, texto: String) {
        val v = vistas(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.startsWith(texto) }
            ?: throw AssertionError("Sem '$texto' na tela: ${textos(a)}")
        v.performClick()
        idle()
    }

    /** Escreve no campo cuja dica é [dica]. */
    fun escrever(a: Activity, dica: String, valor: String) {
        val e = vistas(a.window.decorView).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == dica }
            ?: throw AssertionError("Sem campo '$dica': ${textos(a)}")
        e.setText(valor)
    }
}
