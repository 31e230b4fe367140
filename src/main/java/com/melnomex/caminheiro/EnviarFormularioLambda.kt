/*
 * Bundles every form input for MainActivity.enviarFormulario: three lists, each paired with a
 * spinner, six text fields and two reference cells.
 */
package com.melnomex.caminheiro

import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class EnviarFormularioLambda(
    val provincias: List<Provincia>,
    val spProvincia: Spinner,
    val tipos: List<String>,
    val spTipo: Spinner,
    val nome: EditText,
    val descricao: EditText,
    val localidade: EditText,
    val telefone: EditText,
    val site: EditText,
    val horario: EditText,
    val planos: List<String?>,
    val spPlano: Spinner,
    val lat: Ref.ObjectRef<Double?>,
    val lng: Ref.ObjectRef<Double?>,
    val activity: MainActivity,
    val provincia: String,
) : () -> Unit {
    /**
     * The argument order must match enviarFormulario's parameters exactly; swapping two fields of
     * the same type still compiles but sends the wrong data.
     */
    override fun invoke() = MainActivity.enviarFormulario(
        provincias, spProvincia, tipos, spTipo, nome, descricao, localidade, telefone, site, horario,
        planos, spPlano, lat, lng, activity, provincia
    )
}
