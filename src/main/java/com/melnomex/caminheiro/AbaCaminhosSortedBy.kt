/*
 * Orders provinces by nome; compareValues ranks a null name first.
 */
package com.melnomex.caminheiro

import java.util.Comparator

class AbaCaminhosSortedBy : Comparator<Provincia> {
    override fun compare(a: Provincia, b: Provincia): Int = compareValues(a.nome, b.nome)
}
