/*
 * Holds rating widgets, the activity, a place and a layout so that MainActivity.mostrarAvaliacoes
 * can run later as a plain () -> Unit.
 */
package com.melnomex.caminheiro

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar

class MostrarAvaliacoesLambda(
    val ratingBar: RatingBar,
    val editText: EditText,
    val activity: MainActivity,
    val lugar: Lugar,
    val layout: LinearLayout,
) : () -> Unit {
    override fun invoke() = MainActivity.mostrarAvaliacoes(ratingBar, editText, activity, lugar, layout)
}
