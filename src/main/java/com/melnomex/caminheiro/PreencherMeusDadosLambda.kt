/*
 * Function object that passes a reference cell, four text fields, the activity and a map to
 * MainActivity.preencherMeusDados.
 */
package com.melnomex.caminheiro

import android.widget.EditText
import kotlin.jvm.internal.Ref

class PreencherMeusDadosLambda(
    val ref: Ref.ObjectRef<*>,
    val text1: EditText,
    val text2: EditText,
    val text3: EditText,
    val text4: EditText,
    val activity: MainActivity,
    val map: HashMap<*, *>,
) : () -> Unit {
    /**
     * The ObjectRef itself is held, not its contents, so the call sees whatever the cell holds at
     * that moment.
     */
    override fun invoke() = MainActivity.preencherMeusDados(ref, text1, text2, text3, text4, activity, map)
}
