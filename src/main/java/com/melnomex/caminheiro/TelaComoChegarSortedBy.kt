/*
 * Orders triples ascending by their Int second element and ignores the others.
 */
package com.melnomex.caminheiro

import java.util.Comparator

class TelaComoChegarSortedBy<T : Triple<*, Int, *>>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.second, b.second)
}
