/*
 * Ranks Pais values by disponivel only, so countries with the same flag compare equal.
 */
package com.melnomex.caminheiro

import java.util.Comparator

// Available countries come first.
class TelaPaisSortedByDescending<T : Pais> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareByDescending<Pais> { it.disponivel }.compare(a, b)
    }
}
