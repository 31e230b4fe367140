/*
 * Re-renders the list on every edit by passing the full current text and the complete place list
 * to MainActivity.telaListaMostrarLista.
 */
package com.melnomex.caminheiro

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class TelaListaTextWatcher(
    private val lista: LinearLayout,
    private val todos: List<Lugar>,
    private val activity: MainActivity,
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {
        MainActivity.telaListaMostrarLista(lista, todos, activity, s.toString())
    }
}
