/*
 * Defers MainActivity.enviarAvaliacao; the two strings are fixed at construction, while the
 * widgets are held as live references.
 */
package com.melnomex.caminheiro

import android.widget.EditText
import android.widget.RatingBar

class EnviarAvaliacaoLambda(
    val ratingBar: RatingBar,
    val activity: MainActivity,
    val prestador: String,
    val servico: String,
    val editText: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.enviarAvaliacao(ratingBar, activity, prestador, servico, editText)
}
