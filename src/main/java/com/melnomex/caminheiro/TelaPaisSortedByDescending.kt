/*
 * Ranks Pais values by disponivel only, so countries with the same flag compare equal.
 */
package com.melnomex.caminheiro

import java.util.Comparator

// Available countries come first.
class TelaPaisSortedByDescending : Comparator<Pais> {
    override fun compare(a: Pais, b: Pais): Int {
        return compareByDescending<Pais> { it.disponivel }.compare(a, b)
    }
}
