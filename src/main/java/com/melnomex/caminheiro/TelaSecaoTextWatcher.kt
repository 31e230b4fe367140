/*
 * Re-renders a section list on every text edit and hands MainActivity.telaSecaoMostrarLista the
 * list, all places, the activity, the distance array and the current text.
 */
package com.melnomex.caminheiro

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class TelaSecaoTextWatcher(
    private val lista: LinearLayout,
    private val todos: List<Lugar>,
    private val activity: MainActivity,
    private val distancia: FloatArray,
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * The same distancia array instance is passed each time, so the values its elements hold at
     * that moment reach every call.
     */
    override fun afterTextChanged(s: Editable?) {
        MainActivity.telaSecaoMostrarLista(lista, todos, activity, distancia, s.toString())
    }
}
