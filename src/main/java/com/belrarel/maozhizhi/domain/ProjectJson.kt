/*
 * Converts knitting project documents to and from org.json trees, with one encoder and one decoder
 * for each nested type. A project holds chart blocks (rows of cells), pattern sections, reading
 * rules and an optional timing journal, and encodeProject and decodeProject pass each part to its
 * own function. Nullable fields are left out when null, and on decode a missing key and a JSON
 * null both become null through the two extension helpers at the end. Some missing fields get
 * defaults, missing required keys throw JSONException, and unrecognised stitch or timing values
 * throw IllegalArgumentException.
 */
package com.belrarel.maozhizhi.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Project document serialization to and from JSON, using org.json only.
 */
object ProjectJson {

    /**
     * Returns the tree rather than text, so the caller decides when to stringify it.
     */
    fun encode(project: KnittingProject): JSONObject = encodeProject(project)

    /**
     * A malformed string or a missing required key makes org.json throw JSONException before any
     * project is built.
     */
    fun decode(text: String): KnittingProject = decodeProject(JSONObject(text))

    /**
     * Array order follows list order, so decodeList returns the projects in the same order.
     */
    fun encodeList(projects: List<KnittingProject>): String =
        JSONArray().apply { projects.forEach { put(encodeProject(it)) } }.toString()

    /**
     * Every element must be a JSON object, and a single bad entry fails the whole list; no entry
     * is skipped.
     */
    fun decodeList(text: String): List<KnittingProject> {
        val array = JSONArray(text)
        return (0 until array.length()).map { decodeProject(array.getJSONObject(it)) }
    }

    /**
     * Null optional properties are omitted rather than written as JSON null, and decodeProject
     * reads absence and null the same way, so both shapes decode to null.
     */
    fun encodeProject(project: KnittingProject): JSONObject = JSONObject().apply {
        put("id", project.id)
        put("schemaVersion", project.schemaVersion)
        put("name", project.name)
        put("blocks", JSONArray().apply { project.blocks.forEach { put(encodeBlock(it)) } })
        put("sections", JSONArray().apply { project.sections.forEach { put(encodeSection(it)) } })
        put("rules", encodeRules(project.rules))
        put("revision", project.revision)
        // confirmedRevision is written only when set, while revision is always present and is
        // required on decode.
        project.confirmedRevision?.let { put("confirmedRevision", it) }
        put("completedRows", project.completedRows)
        project.previousCompletedRows?.let { put("previousCompletedRows", it) }
        put("threeRows", project.threeRows)
        put("cellSize", project.cellSize)
        put("updatedAt", project.updatedAt)
        put("isSample", project.isSample)
        project.importNote?.let { put("importNote", it) }
        project.timing?.let { put("timing", encodeTiming(it)) }
        project.castOnStitches?.let { put("castOnStitches", it) }
        project.firstRowIsCastOn?.let { put("firstRowIsCastOn", it) }
        project.finishingNote?.let { put("finishingNote", it) }
        project.localReviewOnly?.let { put("localReviewOnly", it) }
    }

    /**
     * Unlike the project fields, several block fields are optional on decode and get defaults when
     * missing.
     */
    private fun encodeBlock(block: ChartBlock): JSONObject = JSONObject().apply {
        put("id", block.id)
        put("name", block.name)
        block.sourceFile?.let { put("sourceFile", it) }
        block.correctedFile?.let { put("correctedFile", it) }
        put("corners", encodePoints(block.corners))
        // Cells become an array of row arrays, and rows of unequal length stay unequal because
        // each row is written with its own length.
        put("cells", JSONArray().apply {
            block.cells.forEach { row -> put(JSONArray().apply { row.forEach { put(encodeCell(it)) } }) }
        })
        // Each row's corner list becomes one nested array of points, which decodeBlock reads back
        // through decodePoints.
        block.sourceRowCorners?.let { rows ->
            put("sourceRowCorners", JSONArray().apply {
                rows.forEach { row -> put(encodePoints(row)) }
            })
        }
        put("firstPrintedRow", block.firstPrintedRow)
        block.sourceColumns?.let { put("sourceColumns", it) }
        block.sourceColumnMap?.let { put("sourceColumnMap", JSONArray(it)) }
        // Row plans are serialized by ChartRowPlan's own encoded(), and decodeBlock reads them
        // back with ChartRowPlan.decode.
        block.rowPlans?.let { plans ->
            put("rowPlans", JSONArray().apply { plans.forEach { put(it.encoded()) } })
        }
    }

    /**
     * Stitch values are stored in their wire form, and decodeCell maps them back through
     * Stitch.fromWire.
     */
    fun encodeCell(cell: Cell): JSONObject = JSONObject().apply {
        put("stitch", cell.stitch.wire)
        put("detected", cell.detected.wire)
        put("reviewed", cell.reviewed)
        cell.symbol?.let { put("symbol", it.encoded()) }
        cell.yarnColor?.let { put("yarnColor", it) }
        cell.backYarnColor?.let { put("backYarnColor", it) }
        cell.yarnName?.let { put("yarnName", it) }
    }

    /**
     * Each point becomes an object with x and y, both of which decodePoints requires.
     */
    private fun encodePoints(points: List<NormalizedPoint>): JSONArray = JSONArray().apply {
        points.forEach { put(JSONObject().put("x", it.x).put("y", it.y)) }
    }

    private fun encodeSection(section: PatternSection): JSONObject = JSONObject().apply {
        put("id", section.id)
        put("blockID", section.blockID)
        put("firstRow", section.firstRow)
        put("lastRow", section.lastRow)
        put("repeats", section.repeats)
        section.restartStitches?.let { put("restartStitches", it) }
        section.startNote?.let { put("startNote", it) }
    }

    /**
     * circular is written only when non-null, so decodeRules can return it as true, false or null.
     */
    private fun encodeRules(rules: ReadingRules): JSONObject = JSONObject().apply {
        put("frontView", rules.frontView)
        put("firstRowRightSide", rules.firstRowRightSide)
        put("firstRowRightToLeft", rules.firstRowRightToLeft)
        put("confirmed", rules.confirmed)
        rules.circular?.let { put("circular", it) }
    }

    /**
     * Each event's kind and quality are written by their wire strings, which decodeTiming matches
     * against the enum values.
     */
    private fun encodeTiming(journal: TimingJournal): JSONObject = JSONObject().apply {
        put("events", JSONArray().apply {
            journal.events.forEach { event ->
                put(JSONObject().apply {
                    put("id", event.id)
                    put("timestamp", event.timestamp)
                    put("from", event.from)
                    put("to", event.to)
                    put("kind", event.kind.wire)
                    put("quality", event.quality.wire)
                    event.seconds?.let { put("seconds", it) }
                })
            }
        })
        // The anchor is stored as an object holding the date and uptime numbers, and it is omitted
        // when null.
        journal.anchor?.let { put("anchor", JSONObject().put("date", it.date).put("uptime", it.uptime)) }
    }

    // --- decode ---

    fun decodeProject(o: JSONObject): KnittingProject = KnittingProject(
        id = o.getString("id"),
        schemaVersion = o.getInt("schemaVersion"),
        name = o.getString("name"),
        blocks = o.getJSONArray("blocks").let { a ->
            (0 until a.length()).map { decodeBlock(a.getJSONObject(it)) }
        },
        sections = o.getJSONArray("sections").let { a ->
            (0 until a.length()).map { decodeSection(a.getJSONObject(it)) }
        },
        rules = decodeRules(o.getJSONObject("rules")),
        revision = o.getString("revision"),
        confirmedRevision = o.optStringOrNull("confirmedRevision"),
        completedRows = o.getInt("completedRows"),
        previousCompletedRows = o.optIntOrNull("previousCompletedRows"),
        threeRows = o.optBoolean("threeRows", true),
        cellSize = o.optDouble("cellSize", 30.0),
        updatedAt = o.optDouble("updatedAt", 0.0),
        isSample = o.optBoolean("isSample", false),
        importNote = o.optStringOrNull("importNote"),
        timing = if (o.has("timing") && !o.isNull("timing")) decodeTiming(o.getJSONObject("timing")) else null,
        castOnStitches = o.optIntOrNull("castOnStitches"),
        firstRowIsCastOn = if (o.has("firstRowIsCastOn") && !o.isNull("firstRowIsCastOn"))
            o.getBoolean("firstRowIsCastOn") else null,
        finishingNote = o.optStringOrNull("finishingNote"),
        localReviewOnly = if (o.has("localReviewOnly") && !o.isNull("localReviewOnly"))
            o.getBoolean("localReviewOnly") else null,
    )

    /**
     * Corners fall back to ChartBlock.defaultCorners() when the key is missing or is not an array,
     * and firstPrintedRow falls back to 1.
     */
    private fun decodeBlock(o: JSONObject): ChartBlock {
        // The cells array is required, so getJSONArray throws if the key is missing.
        val rows = o.getJSONArray("cells")
        return ChartBlock(
            id = o.getString("id"),
            name = o.getString("name"),
            sourceFile = o.optStringOrNull("sourceFile"),
            correctedFile = o.optStringOrNull("correctedFile"),
            corners = o.optJSONArray("corners")?.let { decodePoints(it) } ?: ChartBlock.defaultCorners(),
            cells = (0 until rows.length()).map { r ->
                val row = rows.getJSONArray(r)
                (0 until row.length()).map { decodeCell(row.getJSONObject(it)) }
            },
            sourceRowCorners = o.optJSONArray("sourceRowCorners")?.let { rows ->
                (0 until rows.length()).map { decodePoints(rows.getJSONArray(it)) }
            },
            firstPrintedRow = o.optInt("firstPrintedRow", 1),
            rowPlans = o.optJSONArray("rowPlans")?.let { plans ->
                (0 until plans.length()).map { ChartRowPlan.decode(plans.getJSONObject(it)) }
            },
            sourceColumns = if (o.has("sourceColumns") && !o.isNull("sourceColumns"))
                o.getInt("sourceColumns") else null,
            sourceColumnMap = o.optJSONArray("sourceColumnMap")?.let { array ->
                (0 until array.length()).map { if (array.isNull(it)) null else array.getInt(it) }
            },
        )
    }

    /**
     * The wire stitch must be recognised.  The detected stitch falls back to the
     * wire stitch when absent; an unrecognised detected value fails as well.
     */
    fun decodeCell(o: JSONObject): Cell {
        // The stitch key is required, and an unrecognised value stops decoding of the whole
        // project.
        val wire = o.getString("stitch")
        val stitch = Stitch.fromWire(wire)
            ?: throw IllegalArgumentException("unknown stitch $wire")
        // For example, a cell object that has a stitch key but no detected key gets detected equal
        // to stitch.
        val original = o.optStringOrNull("detected")
        val detected = if (original == null) {
            stitch
        } else {
            Stitch.fromWire(original)
                ?: throw IllegalArgumentException("unknown stitch $original")
        }
        // reviewed defaults to false, and the remaining fields stay null when missing.
        return Cell(
            stitch = stitch,
            detected = detected,
            reviewed = o.optBoolean("reviewed", false),
            symbol = o.optJSONObject("symbol")?.let { TechniqueSymbol.decode(it) },
            yarnColor = o.optStringOrNull("yarnColor"),
            backYarnColor = o.optStringOrNull("backYarnColor"),
            yarnName = o.optStringOrNull("yarnName"),
        )
    }

    /**
     * Points are decoded in array order, so row i of sourceRowCorners keeps index i.
     */
    private fun decodePoints(array: JSONArray): List<NormalizedPoint> =
        (0 until array.length()).map {
            val p = array.getJSONObject(it)
            // Both coordinates are required, and getDouble throws if either one is missing.
            NormalizedPoint(p.getDouble("x"), p.getDouble("y"))
        }

    /**
     * Only restartStitches and startNote are optional; every other section key must be present.
     */
    private fun decodeSection(o: JSONObject): PatternSection = PatternSection(
        id = o.getString("id"),
        blockID = o.getString("blockID"),
        firstRow = o.getInt("firstRow"),
        lastRow = o.getInt("lastRow"),
        repeats = o.getInt("repeats"),
        restartStitches = o.optIntOrNull("restartStitches"),
        startNote = o.optStringOrNull("startNote"),
    )

    /**
     * Every boolean has a default, so an empty rules object decodes to frontView,
     * firstRowRightSide and firstRowRightToLeft true, confirmed false and circular null.
     */
    private fun decodeRules(o: JSONObject): ReadingRules = ReadingRules(
        frontView = o.optBoolean("frontView", true),
        firstRowRightSide = o.optBoolean("firstRowRightSide", true),
        firstRowRightToLeft = o.optBoolean("firstRowRightToLeft", true),
        confirmed = o.optBoolean("confirmed", false),
        circular = if (o.has("circular") && !o.isNull("circular")) o.getBoolean("circular") else null,
    )

    /**
     * Unlike the project-level fields, an event's id, timestamp, from, to, kind and quality are
     * all required.
     */
    private fun decodeTiming(o: JSONObject): TimingJournal {
        // A journal without an events array decodes to an empty event list instead of failing.
        val events = o.optJSONArray("events") ?: JSONArray()
        return TimingJournal(
            events = (0 until events.length()).map {
                val e = events.getJSONObject(it)
                TimingEvent(
                    id = e.getString("id"),
                    timestamp = e.getString("timestamp"),
                    from = e.getInt("from"),
                    to = e.getInt("to"),
                    kind = TimingKind.values().firstOrNull { k -> k.wire == e.getString("kind") }
                        ?: throw IllegalArgumentException("unknown timing kind"),
                    quality = TimingQuality.values().firstOrNull { q -> q.wire == e.getString("quality") }
                        ?: throw IllegalArgumentException("unknown timing quality"),
                    seconds = if (e.has("seconds") && !e.isNull("seconds")) e.getDouble("seconds") else null,
                )
            }.toMutableList(),
            anchor = o.optJSONObject("anchor")?.let {
                // The anchor is built only when the anchor key holds an object, and its date and
                // uptime are then both required.
                TimingAnchor(it.getDouble("date"), it.getDouble("uptime"))
            },
        )
    }
}

/**
 * Both a missing key and an explicit JSON null give null, whereas optString would return a
 * fallback string.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    return if (has(key) && !isNull(key)) getString(key) else null
}

/**
 * Absent or null keys give null, but a present value that cannot be read as an int still makes
 * getInt throw.
 */
fun JSONObject.optIntOrNull(key: String): Int? {
    return if (has(key) && !isNull(key)) getInt(key) else null
}
