/*
 * Sorts provinces by nome ascending, the same ordering as AbaCaminhosSortedBy.
 */
package com.melnomex.caminheiro

import java.util.Comparator

class TelaCadastroNegocioSortedBy<T : Provincia>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.nome, b.nome)
}
