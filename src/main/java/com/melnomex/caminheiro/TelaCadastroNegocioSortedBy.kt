/*
 * Sorts provinces by nome ascending, the same ordering as AbaCaminhosSortedBy.
 */
package com.melnomex.caminheiro

import java.util.Comparator

class TelaCadastroNegocioSortedBy : Comparator<Provincia> {
    override fun compare(a: Provincia, b: Provincia): Int = compareValues(a.nome, b.nome)
}
