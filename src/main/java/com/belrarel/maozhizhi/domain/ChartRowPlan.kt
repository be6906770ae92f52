/*
 * Holds an optional plan for one chart row, checks its fields against fixed bounds, and converts
 * it to and from a JSONObject with one key per field. In decode, each boolean becomes null when
 * its key is missing or JSON null, and the other fields are read through optIntOrNull and
 * optStringOrNull.
 */
package com.belrarel.maozhizhi.domain

import org.json.JSONObject

data class ChartRowPlan(
    val printedRow: Int? = null,
    val pass: String? = null,
    val rightSide: Boolean? = null,
    val rightToLeft: Boolean? = null,
    val heldBefore: Int? = null,
    val heldAfter: Int? = null,
    val note: String? = null
) {
    /**
     * Null fields always pass; printedRow 20001, heldAfter -1 or an 81-character pass each make
     * the plan invalid, while heldBefore 0 passes.
     */
    val valid: Boolean get() =
        printedRow?.let { it in 0..20000 } != false &&
            heldBefore?.let { it in 0..2000 } != false &&
            heldAfter?.let { it in 0..2000 } != false &&
            (pass?.length ?: 0) <= 80 &&
            (note?.length ?: 0) <= 4000

    /**
     * With org.json, putting a null value removes the key, so null fields are written as absent
     * keys.
     */
    fun encoded(): JSONObject = JSONObject()
        .put("printedRow", printedRow)
        .put("pass", pass)
        .put("rightSide", rightSide)
        .put("rightToLeft", rightToLeft)
        .put("heldBefore", heldBefore)
        .put("heldAfter", heldAfter)
        .put("note", note)

    companion object {
        fun decode(o: JSONObject) = ChartRowPlan(
            printedRow = o.optIntOrNull("printedRow"),
            pass = o.optStringOrNull("pass"),
            rightSide = if (o.has("rightSide") && !o.isNull("rightSide")) o.getBoolean("rightSide") else null,
            rightToLeft = if (o.has("rightToLeft") && !o.isNull("rightToLeft")) o.getBoolean("rightToLeft") else null,
            heldBefore = o.optIntOrNull("heldBefore"),
            heldAfter = o.optIntOrNull("heldAfter"),
            note = o.optStringOrNull("note")
        )
    }
}
