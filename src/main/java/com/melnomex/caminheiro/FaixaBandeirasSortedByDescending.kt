/*
 * Comparator over JSON objects keyed on the disponivel flag; optBoolean reads a missing key as
 * false.
 */
package com.melnomex.caminheiro

import java.util.Comparator
import org.json.JSONObject

// Available entries ("disponivel" = true) come first.
class FaixaBandeirasSortedByDescending<T : JSONObject> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareByDescending<JSONObject> { it.optBoolean("disponivel") }.compare(a, b)
    }
}
