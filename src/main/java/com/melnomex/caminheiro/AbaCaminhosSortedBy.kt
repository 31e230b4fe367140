/*
 * Orders provinces by nome; compareValues ranks a null name first.
 */
package com.melnomex.caminheiro

import java.util.Comparator

class AbaCaminhosSortedBy<T : Provincia>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.nome, b.nome)
}
