/*
 * Models a chart symbol with bilingual names, stitch counts and a column width, and converts it to
 * and from org.json objects. The secondary constructor maps legend-style fields onto the primary
 * one. valid checks bounds and cross-checks TechniqueCatalog. reversed resolves inverse by id in
 * that catalog. encoded and decode share the same keys.
 */
package com.belrarel.maozhizhi.domain

import org.json.JSONObject

/**
 * Equality is structural over all fourteen constructor properties, which valid relies on when it
 * compares a symbol with its catalog entry.
 */
data class TechniqueSymbol(val id: String,
                           val zh: String,
                           val en: String,
                           val abbr: String,
                           val family: String,
                           val consumed: Int,
                           val produced: Int,
                           val span: Int,
                           val inverse: String?,
                           val glyph: String,
                           val japanese: String,
                           val detailZh: String,
                           val detailEn: String,
                           val requiresInstruction: Boolean? = null) {
    /**
     * A symbol in the terms of a source chart's legend. The source's
     * sfCode, independenceGroupID, trustLevel and builtIn have no field here and are not kept.
     */
    constructor(id: String, nameZh: String, nameEn: String, shortLabel: String, category: String, inputStitchCount: Int, outputStitchCount: Int, widthInColumns: Int, sfCode: String?, independenceGroupID: String, trustLevel: String, instructionZh: String, instructionEn: String, builtIn: Boolean) :
        this(id, nameZh, nameEn, shortLabel, category, inputStitchCount, outputStitchCount, widthInColumns, null, "abbr", "", instructionZh, instructionEn)

    // A catalogued id must match its catalog entry exactly; otherwise only described "custom." symbols are accepted.
    val valid: Boolean
        get() = id.isNotEmpty() && id.length <= 80 && consumed in 0..48 && produced in 0..48 && span in 1..24 && zh.isNotEmpty() && en.isNotEmpty() && listOf(zh, en, japanese, detailZh, detailEn).all { it.length <= 2_000 } && abbr.length <= 24 && (TechniqueCatalog.byID[id]?.let { it == this } ?: (id.startsWith("custom.") && detailZh.isNotEmpty() && detailEn.isNotEmpty()))

    /**
     * Null when inverse is null or names an id missing from TechniqueCatalog;
     * SourceTechniqueLibrary is not consulted here, unlike in techniqueCell.
     */
    val reversed: TechniqueSymbol?
        get() = inverse?.let { TechniqueCatalog.byID[it] }

    /**
     * A null inverse or requiresInstruction is passed to put, which in org.json removes the key,
     * so decode must tolerate those keys being absent.
     */
    fun encoded() = JSONObject().put("id", id).put("zh", zh).put("en", en).put("abbr", abbr).put("family", family).put("consumed", consumed).put("produced", produced).put("span", span).put("inverse", inverse).put("glyph", glyph).put("japanese", japanese).put("detailZh", detailZh).put("detailEn", detailEn).put("requiresInstruction", requiresInstruction)

    companion object {
        // Every other key is required, and getString or getInt throws JSONException when one is
        // missing; requiresInstruction becomes null when absent or JSON null.
        fun decode(o: JSONObject) = TechniqueSymbol(o.getString("id"), o.getString("zh"), o.getString("en"), o.getString("abbr"), o.getString("family"), o.getInt("consumed"), o.getInt("produced"), o.getInt("span"), o.optStringOrNull("inverse"), o.getString("glyph"), o.getString("japanese"), o.getString("detailZh"), o.getString("detailEn"), if (o.has("requiresInstruction") && !o.isNull("requiresInstruction")) o.getBoolean("requiresInstruction") else null)
    }
}
