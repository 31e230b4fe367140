/*
 * Launcher: runs MainActivity under Robolectric against a running server replacement, lets the
 * start finish and prints what the screen shows; -Dtoques="A|B" taps views by their text in order.
 * Not a test (surefire only picks it when asked with -Dtest=Lancador); see the README.
 */
package com.melnomex.caminheiro

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Lancador {
    @Test fun lancar() {
        val url = System.getProperty("servidor", "http://127.0.0.1:8080")
        Rota.servidorCarro = url; Rota.servidorPassos = url  // o substituto do OSRM está no mesmo servidor
        val a = Apoio.abrir(pais = null, url = url).get()
        fun mostrar(titulo: String) {
            repeat(15) { Thread.sleep(200); Apoio.idle() }  // deixa o trabalho de fundo acabar
            println("== $titulo\n" + Apoio.textos(a).joinToString("\n") { "  $it" })
        }
        mostrar("início")
        for (t in System.getProperty("toques", "").split("|").filter { it.isNotBlank() }) {
            Apoio.tocar(a, t)
            mostrar("depois de tocar em \"$t\"")
        }
    }
}
