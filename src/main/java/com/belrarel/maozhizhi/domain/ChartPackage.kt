/*
 * Converts knitting projects to and from a versioned JSON chart package. Export picks the lowest
 * format version the project's features need and inlines images from the store as Base64, and
 * encode serialises the result. exportBytes decodes its own output, so an unreadable package fails
 * at export time. Decode checks size, version-gated fields, stitch codes, widths and row totals
 * before returning, and it throws ChartPackageException when a rule fails. importProject writes
 * images to the store, rebuilds blocks and sections with fresh ids, saves the project and deletes
 * the images it wrote if any step fails.
 */
package com.belrarel.maozhizhi.domain

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rewraps the decoder's IllegalArgumentException as a ChartPackageException.
 */
@Throws(ChartPackageException::class)
fun String.decodeBase64(): ByteArray = try {
    Base64.getDecoder().decode(this)
} catch (_: IllegalArgumentException) {
    throw ChartPackageException("invalid base64")
}

/**
 * In-memory form of the package; optional fields stay null when absent, so encode can omit them
 * and decode can reject them in versions that predate them.
 */
data class ChartPackage(
    val format: String,
    val version: Int,
    val name: String,
    val note: String,
    val sourceImageBase64: String?,
    val blocks: List<PackageBlock>,
    val sections: List<PackageSection>,
    val rules: PackageRules,
    val castOnStitches: Int? = null,
    val firstRowIsCastOn: Boolean? = null,
    val finishingNote: String? = null,
) {
    companion object {
        /**
         * Limit on the raw package bytes, checked before any JSON parsing.
         */
        const val MAX_BYTES = 32_000_000
        /**
         * Accepts four finite points inside the unit square, ordered so that each consecutive
         * triple turns the same strictly positive way, giving a convex quad in that winding.
         * Example with the default corners: a=(0,0), b=(1,0), c=(1,1) gives 1·1 − 0·0 = 1, which
         * passes; reversing the order makes every turn negative, which fails.
         */
        private fun validQuad(quad: List<NormalizedPoint>): Boolean {
            if (quad.size != 4) return false
            if (!quad.all { it.x.isFinite() && it.y.isFinite() && it.x in 0.0..1.0 && it.y in 0.0..1.0 })
                return false
            for (i in 0 until 4) {
                val a = quad[i]; val b = quad[(i + 1) % 4]; val c = quad[(i + 2) % 4]
                val turn = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
                // The small threshold also rejects collinear or near-degenerate corners.
                if (turn <= 0.00000001) return false
            }
            return true
        }
        private fun decodePoints(array: JSONArray): List<NormalizedPoint> = List(array.length()) { index ->
            array.getJSONObject(index).let { NormalizedPoint(it.getDouble("x"), it.getDouble("y")) }
        }
        /**
         * validateImage receives every decoded image, at block and package level; returning false
         * rejects the whole package.
         */
        fun decode(data: ByteArray, validateImage: (ByteArray) -> Boolean = { true }): ChartPackage {
            if (data.size > MAX_BYTES) throw ChartPackageException("package too large")
            // Any exception from parsing is reported as invalid json.
            val root = try { JSONObject(String(data, Charsets.UTF_8)) } catch (e: Exception) {
                throw ChartPackageException("invalid json")
            }
            // Missing scalars fall back to values that fail the checks below (empty format,
            // version -1, empty name), so their absence is reported as a rule error.
            val format = root.optString("format", "")
            val version = root.optInt("version", -1)
            val name = root.optString("name", "")
            val note = root.optString("note", "")
            val blocksArray = root.optJSONArray("blocks") ?: throw ChartPackageException("missing blocks")
            val sectionsArray = root.optJSONArray("sections") ?: throw ChartPackageException("missing sections")
            val rulesObject = root.optJSONObject("rules") ?: throw ChartPackageException("missing rules")
            if (format != "maozhizhi.chart") throw ChartPackageException("format")
            if (version !in 1..6) throw ChartPackageException("version")
            if (blocksArray.length() !in 1..12) throw ChartPackageException("blocks")
            if (sectionsArray.length() !in 1..100) throw ChartPackageException("sections")
            // A name of 1 to 160 characters is required, while the note may be empty.
            if (name.isEmpty() || name.length > 160 || note.length > 5000) throw ChartPackageException("name/note")
            // Blocks are built first and checked afterwards; getJSONObject, getString and similar
            // calls here throw org.json's JSONException on missing or mistyped entries.
            val blocks = List(blocksArray.length()) { blockIndex ->
                val obj = blocksArray.getJSONObject(blockIndex)
                val rowsArray = obj.optJSONArray("rows") ?: throw ChartPackageException("rows")
                // A missing firstPrintedRow becomes 0, which the range check below allows.
                PackageBlock(obj.optString("name", ""), obj.optInt("firstPrintedRow", 0),
                    List(rowsArray.length()) { rowsArray.getString(it) },
                    obj.optStringOrNull("sourceImageBase64"),
                    obj.optJSONArray("sourceRowCorners")?.let { rowCorners ->
                        List(rowCorners.length()) { cornerIndex -> decodePoints(rowCorners.getJSONArray(cornerIndex)) }
                    },
                    obj.optStringOrNull("correctedImageBase64"),
                    obj.optJSONArray("techniqueCells")?.let { rows ->
                        List(rows.length()) { rowIndex ->
                            val cells = rows.getJSONArray(rowIndex)
                            List(cells.length()) { ProjectJson.decodeCell(cells.getJSONObject(it)) }
                        }
                    },
                    obj.optJSONArray("rowPlans")?.let { plans ->
                        List(plans.length()) { ChartRowPlan.decode(plans.getJSONObject(it)) }
                    },
                    obj.optIntOrNull("sourceColumns"),
                    obj.optJSONArray("sourceColumnMap")?.let { map ->
                        List(map.length()) { if (map.isNull(it)) null else map.getInt(it) }
                    })
            }
            val sections = List(sectionsArray.length()) { i ->
                val obj = sectionsArray.getJSONObject(i)
                // Missing section integers default to -1, so the range checks below reject them.
                PackageSection(obj.optInt("block", -1), obj.optInt("firstRow", -1), obj.optInt("lastRow", -1),
                    obj.optInt("repeats", -1), obj.optIntOrNull("restartStitches"),
                    obj.optStringOrNull("startNote"))
            }
            // Missing rule flags default to true; circular stays null unless it is present and
            // non-null, which lets the version check tell an absent flag from false.
            val rules = PackageRules(rulesObject.optBoolean("frontView", true),
                rulesObject.optBoolean("firstRowRightSide", true),
                rulesObject.optBoolean("firstRowRightToLeft", true),
                if (rulesObject.has("circular") && !rulesObject.isNull("circular")) rulesObject.getBoolean("circular") else null)
            val castOn = root.optIntOrNull("castOnStitches")
            val firstCastOn = if (root.has("firstRowIsCastOn") && !root.isNull("firstRowIsCastOn"))
                root.getBoolean("firstRowIsCastOn") else null
            val finishing = root.optStringOrNull("finishingNote")
            // The cast-on cap grows with version: 120 up to v3, 240 for v4 and v5, and 2000 from
            // v6. Example: 300 stitches pass only in v6.
            if (castOn != null && castOn !in 1..(if (version >= 6) 2000 else if (version >= 4) 240 else 120))
                throw ChartPackageException("castOnStitches")
            if ((finishing?.length ?: 0) > 5000) throw ChartPackageException("finishingNote")
            // Fields introduced in later versions are rejected in earlier ones, so these fields
            // only appear in packages whose version covers them.
            if (version < 2 && (castOn != null || firstCastOn != null || finishing != null))
                throw ChartPackageException("v2 fields in v1")
            if (version < 4 && (rules.circular != null || sections.any { it.restartStitches != null || it.startNote != null }))
                throw ChartPackageException("v4 fields in older version")
            // Stitch codes each format version may contain.
            val allowed = when (version) { 1 -> "KPU"; 2 -> "KPU.OMNLRDE"; 3 -> "KPU.OMNLRDETS"
                4 -> "ABCFKPU.OMNLRDETS"; else -> "ABCFGHKPU.OMNLRDETS" }
            // Carried across the loop, so every block must have the first block's width.
            var width: Int? = null
            blocks.forEach { block ->
                if (block.rows.size !in 1..400) throw ChartPackageException("row count")
                val firstRow = block.rows.firstOrNull() ?: throw ChartPackageException("empty block")
                // The width cap follows the version: 120 below v4 and 240 from v4.
                if (firstRow.length !in 1..(if (version >= 4) 240 else 120)) throw ChartPackageException("width")
                if (width != null && width != firstRow.length) throw ChartPackageException("uneven width")
                width = firstRow.length
                if (block.name.length > 160) throw ChartPackageException("block name")
                if (block.firstPrintedRow !in 0..10_000) throw ChartPackageException("printed row")
                // Every row must match the first row's length and use only the stitch codes
                // allowed for this version.
                if (block.rows.any { it.length != firstRow.length || it.any { character -> character !in allowed } })
                    throw ChartPackageException("illegal stitch")
                val hasTechniqueOrPlan = block.techniqueCells != null || block.rowPlans != null
                // Technique cells and row plans are accepted only in v6 packages.
                if (version < 6 && hasTechniqueOrPlan) throw ChartPackageException("version")
                // Technique cells must form the same grid as the rows, pass their own colour and
                // symbol checks, and spell each row string exactly through their stitch codes, so
                // plain rows and rich cells cannot disagree.
                block.techniqueCells?.let { cells ->
                    val valid = cells.size == block.rows.size && cells.all { row ->
                        row.size == firstRow.length && row.all { cell ->
                            cell.validColor && (cell.symbol?.valid ?: true)
                        }
                    } && cells.indices.all { rowIndex -> cells[rowIndex].map { it.stitch.code }.joinToString("") == block.rows[rowIndex] }
                    if (!valid) throw ChartPackageException("techniques")
                }
                // A column map needs v6, a sourceColumns value in 1..240, one entry per chart
                // column, and entries that are null or index the source columns. Example:
                // sourceColumns 5 accepts entries 0..4.
                block.sourceColumnMap?.let { map ->
                    val sourceColumns = block.sourceColumns
                    val valid = version >= 6 && sourceColumns != null && sourceColumns in 1..240 &&
                        map.size == firstRow.length && map.all { it == null || it in 0 until sourceColumns }
                    if (!valid) throw ChartPackageException("source map")
                } ?: if (block.sourceColumns != null) throw ChartPackageException("source map") else Unit
                block.rowPlans?.let { plans ->
                    if (plans.size != block.rows.size || !plans.all { it.valid })
                        throw ChartPackageException("row plans")
                }
                // Needs one corner quad per row, each passing validQuad.
                block.sourceRowCorners?.let { rowCorners ->
                    if (rowCorners.size != block.rows.size || !rowCorners.all { validQuad(it) })
                        throw ChartPackageException("invalid corners")
                }
                // Images are decoded here only to validate them; the package keeps the Base64
                // text.
                block.sourceImageBase64?.let { if (!validateImage(it.decodeBase64())) throw ChartPackageException("image") }
                block.correctedImageBase64?.let { if (!validateImage(it.decodeBase64())) throw ChartPackageException("image") }
            }
            // Counts the rows the sections expand to. Example: rows 3..10 repeated 4 times add 8 ×
            // 4 = 32.
            var emitted = 0
            sections.forEach { section ->
                if (section.block !in blocks.indices) throw ChartPackageException("section block")
                if (section.repeats !in 1..100) throw ChartPackageException("repeats")
                if (section.firstRow < 1 || section.lastRow < section.firstRow) throw ChartPackageException("section range")
                if (section.lastRow > blocks[section.block].rows.size) throw ChartPackageException("section rows")
                section.restartStitches?.let {
                    // The restart cap is 240 before v6 and 2000 from v6; versions below 4 have
                    // already failed on any restart value.
                    if (it !in 1..(if (version >= 6) 2000 else 240)) throw ChartPackageException("restart")
                }
                if ((section.startNote?.length ?: 0) > 2000) throw ChartPackageException("start note")
                emitted += (section.lastRow - section.firstRow + 1) * section.repeats
            }
            // The cap applies to the total, so many small sections can still exceed it.
            if (emitted > 20_000) throw ChartPackageException("too many rows")
            root.optStringOrNull("sourceImageBase64")?.let {
                if (!validateImage(it.decodeBase64())) throw ChartPackageException("image")
            }
            return ChartPackage(format, version, name, note, root.optStringOrNull("sourceImageBase64"),
                blocks, sections, rules, castOn, firstCastOn, finishing)
        }

        /**
         * Returns the lowest version that covers the project, checked from the most demanding
         * features down: technique cells or a column map need 6, width-5 cables need 5, and wide
         * charts, large cast-ons, circular knitting, section restarts or notes, or any cable need
         * 4. After that, asymmetric stitches need 3 and an extended chart needs 2.
         */
        fun versionFor(project: KnittingProject): Int {
            val usesCable = project.blocks.any { b -> b.cells.any { r -> r.any { it.stitch.cableWidth != null } } }
            val usesAsymmetric = project.blocks.any { b -> b.cells.any { r -> r.any { it.stitch == Stitch.MAKE_RIGHT || it.stitch == Stitch.SLIP_FRONT } } }
            if (!project.hasTechniques) {
                if (project.blocks.any { it.sourceColumnMap != null }) return 6
                if (project.blocks.any { b -> b.cells.any { r -> r.any { it.stitch.cableWidth == 5 } } }) return 5
                // A null cast-on counts as 0, so it does not stop a project from being simple.
                val simple = project.columns <= 120 && (project.castOnStitches ?: 0) <= 120 &&
                    project.rules.circular != true &&
                    project.sections.none { it.restartStitches != null || it.startNote != null } &&
                    !usesCable
                if (!simple) return 4
                return if (usesAsymmetric) 3 else if (project.usesExtendedChart) 2 else 1
            }
            return 6
        }

        /**
         * Builds a package from the project without writing anything; throws if a section points
         * at a block that is not in the project or a referenced image cannot be read.
         */
        fun export(project: KnittingProject, store: ChartPackageStore): ChartPackage {
            // Maps block ids to their positions, which is how sections reference blocks in the
            // package.
            val blockIndex = project.blocks.withIndex().associate { (index, block) -> block.id to index }
            if (project.sections.any { blockIndex[it.blockID] == null }) throw ChartPackageException("orphan section")
            // When every block has the same source file, including all null, that file is stored
            // once at package level and the blocks omit theirs.
            val sharedSource = project.blocks.firstOrNull()?.takeIf { first ->
                project.blocks.all { it.sourceFile == first.sourceFile }
            }?.sourceFile
            // Null names encode to null; a name the store cannot read aborts the export.
            val encode = { name: String? -> name?.let {
                Base64.getEncoder().encodeToString(store.readImage(it) ?: throw ChartPackageException("missing image"))
            } }
            // Only a true circular flag is exported, and false becomes null, which matches
            // versionFor treating only true as needing v4.
            return ChartPackage("maozhizhi.chart", versionFor(project), project.name, project.importNote.orEmpty(),
                encode(sharedSource), project.blocks.map { block ->
                    PackageBlock(block.name, block.firstPrintedRow,
                        block.cells.map { row -> row.map { it.stitch.code }.joinToString("") },
                        if (block.sourceFile == sharedSource) null else encode(block.sourceFile),
                        block.sourceRowCorners, encode(block.correctedFile),
                        if (project.hasTechniques) block.cells.map { row -> row.map { it.unreviewed } } else null,
                        block.rowPlans, block.sourceColumns, block.sourceColumnMap)
                },
                project.sections.map { PackageSection(blockIndex.getValue(it.blockID), it.firstRow, it.lastRow,
                    it.repeats, it.restartStitches, it.startNote) },
                PackageRules(project.rules.frontView, project.rules.firstRowRightSide,
                    project.rules.firstRowRightToLeft, project.rules.circular?.takeIf { it }),
                project.castOnStitches, project.firstRowIsCastOn, project.finishingNote)
        }

        /**
         * Decodes the bytes it has just encoded and discards the result, so a package that its own
         * decoder rejects throws here instead of being returned.
         */
        fun exportBytes(project: KnittingProject, store: ChartPackageStore): ByteArray =
            encode(export(project, store)).also { decode(it) }

        /**
         * Writes each optional field only when it is non-null, so absent values come back as
         * absent through decode's opt-or-null reads.
         */
        fun encode(`package`: ChartPackage): ByteArray = with(`package`) {
            val root = JSONObject().put("format", format).put("version", version).put("name", name).put("note", note)
            sourceImageBase64?.let { root.put("sourceImageBase64", it) }
            root.put("blocks", JSONArray().apply { blocks.forEach { block ->
                put(JSONObject().put("name", block.name).put("firstPrintedRow", block.firstPrintedRow)
                    .put("rows", JSONArray().apply { block.rows.forEach { put(it) } }).apply {
                        block.sourceImageBase64?.let { put("sourceImageBase64", it) }
                        block.sourceRowCorners?.let { item ->
                            put("sourceRowCorners", JSONArray().apply { item.forEach { points ->
                                put(JSONArray().apply { points.forEach {
                                    put(JSONObject().put("x", it.x).put("y", it.y)) } })
                            } })
                        }
                        block.correctedImageBase64?.let { put("correctedImageBase64", it) }
                        block.techniqueCells?.let { cells -> put("techniqueCells", JSONArray().apply {
                            cells.forEach { row -> put(JSONArray().apply { row.forEach {
                                // Technique cells are written through ProjectJson.encodeCell in
                                // their unreviewed form.
                                put(ProjectJson.encodeCell(it.unreviewed)) } }) }
                        }) }
                        block.sourceColumns?.let { put("sourceColumns", it) }
                        block.sourceColumnMap?.let { put("sourceColumnMap", JSONArray(it)) }
                        block.rowPlans?.let { plans -> put("rowPlans", JSONArray().apply {
                            plans.forEach { put(it.encoded()) } }) }
                    }) } })
            root.put("sections", JSONArray().apply { sections.forEach { section ->
                put(JSONObject().put("block", section.block).put("firstRow", section.firstRow)
                    .put("lastRow", section.lastRow).put("repeats", section.repeats).apply {
                        section.restartStitches?.let { put("restartStitches", it) }
                        section.startNote?.let { put("startNote", it) }
                    }) } })
            root.put("rules", JSONObject().put("frontView", rules.frontView)
                .put("firstRowRightSide", rules.firstRowRightSide)
                .put("firstRowRightToLeft", rules.firstRowRightToLeft).apply { rules.circular?.let { put("circular", it) } })
            castOnStitches?.let { root.put("castOnStitches", it) }
            firstRowIsCastOn?.let { root.put("firstRowIsCastOn", it) }
            finishingNote?.let { root.put("finishingNote", it) }
            root.toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Writes each embedded image to the store while building the project and records the file
         * names. If any step fails, including store.save returning false, every image written so
         * far is deleted before the exception is rethrown.
         */
        fun importProject(`package`: ChartPackage, store: ChartPackageStore,
                          validateImage: (ByteArray) -> Boolean = { true }): KnittingProject {
            val saved = mutableListOf<String>()
            try {
                // Validates before writing, so a rejected image leaves nothing behind for that
                // entry.
                fun save(base64: String?): String? = base64?.let {
                    val bytes = it.decodeBase64()
                    if (!validateImage(bytes)) throw ChartPackageException("image")
                    store.writeImage(bytes).also(saved::add) }
                val packageSource = save(`package`.sourceImageBase64)
                // Cells come from technique cells when present, otherwise from the row strings,
                // where an unrecognised code becomes Stitch.UNKNOWN.
                val blocks = `package`.blocks.map { block ->
                    val cells = block.techniqueCells?.map { row -> row.map { it.unreviewed } }
                        ?: block.rows.map { row -> row.map { Cell(Stitch.fromCode(it) ?: Stitch.UNKNOWN) } }
                    // A block without its own image falls back to the package-level source.
                    ChartBlock(name = block.name,
                        sourceFile = save(block.sourceImageBase64) ?: packageSource, cells = cells,
                        correctedFile = save(block.correctedImageBase64),
                        firstPrintedRow = block.firstPrintedRow).apply {
                        sourceRowCorners = block.sourceRowCorners
                        rowPlans = block.rowPlans
                        sourceColumns = block.sourceColumns
                        sourceColumnMap = block.sourceColumnMap
                        // Derives the block's outer corners from the row quads: the first two
                        // points of the last row's quad and the last two points of the first row's
                        // quad, in the same order as defaultCorners.
                        sourceRowCorners?.takeIf { it.isNotEmpty() }?.let { rowCorners ->
                            val first = rowCorners.first(); val last = rowCorners.last()
                            corners = listOf(last[0], last[1], first[2], first[3])
                        }
                    } }
                val sections = `package`.sections.map {
                    // Sections get fresh ids and are relinked from block positions to the ids of
                    // the new blocks.
                    PatternSection(id = UUID.randomUUID().toString(), blockID = blocks[it.block].id,
                        firstRow = it.firstRow, lastRow = it.lastRow, repeats = it.repeats,
                        restartStitches = it.restartStitches, startNote = it.startNote)
                }
                return KnittingProject(name = `package`.name, blocks = blocks, sections = sections,
                    rules = ReadingRules(`package`.rules.frontView, `package`.rules.firstRowRightSide,
                        `package`.rules.firstRowRightToLeft, false, `package`.rules.circular),
                    importNote = `package`.note, castOnStitches = `package`.castOnStitches,
                    firstRowIsCastOn = `package`.firstRowIsCastOn,
                    finishingNote = `package`.finishingNote,
                    localReviewOnly = if (`package`.version >= 2) true else null).also {
                    if (!store.save(it)) throw ChartPackageException("save failed")
                }
            } catch (error: Exception) {
                // Rolls back images only and rethrows the exception unchanged.
                saved.forEach(store::deleteImage); throw error
            }
        }
    }
}
