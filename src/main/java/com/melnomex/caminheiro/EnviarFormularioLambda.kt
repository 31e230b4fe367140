/*
 * Bundles every form input for MainActivity.enviarFormulario: three lists, each paired with a
 * spinner, six text fields and two reference cells.
 */
package com.melnomex.caminheiro

import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class EnviarFormularioLambda(
    val lista1: List<*>,
    val spinner1: Spinner,
    val lista2: List<*>,
    val spinner2: Spinner,
    val text1: EditText,
    val text2: EditText,
    val text3: EditText,
    val text4: EditText,
    val text5: EditText,
    val text6: EditText,
    val lista3: List<*>,
    val spinner3: Spinner,
    val ref1: Ref.ObjectRef<*>,
    val ref2: Ref.ObjectRef<*>,
    val activity: MainActivity,
    val texto: String,
) : () -> Unit {
    /**
     * The argument order must match enviarFormulario's parameters exactly; swapping two fields of
     * the same type still compiles but sends the wrong data.
     */
    override fun invoke() = MainActivity.enviarFormulario(
        lista1, spinner1, lista2, spinner2, text1, text2, text3, text4, text5, text6,
        lista3, spinner3, ref1, ref2, activity, texto
    )
}
