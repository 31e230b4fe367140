/*
 * Function object that passes a reference cell, four text fields, the activity and a map to
 * MainActivity.preencherMeusDados.
 */
package com.melnomex.caminheiro

import android.widget.EditText
import kotlin.jvm.internal.Ref

class PreencherMeusDadosLambda(
    val perfil: Ref.ObjectRef<Perfil?>,
    val localidade: EditText,
    val telefone: EditText,
    val site: EditText,
    val horario: EditText,
    val activity: MainActivity,
    val dados: HashMap<String, String>,
) : () -> Unit {
    /**
     * The ObjectRef itself is held, not its contents, so the call sees whatever the cell holds at
     * that moment.
     */
    override fun invoke() = MainActivity.preencherMeusDados(perfil, localidade, telefone, site, horario, activity, dados)
}
