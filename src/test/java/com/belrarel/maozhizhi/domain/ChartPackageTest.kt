/*
 * Exercises ChartPackage.decode against one valid version-1 chart and a series of single
 * mutations. Each mutation must be refused with an exact message. It also checks that a decoded
 * package imports into a ProjectStore and survives a reload.
 */
package com.belrarel.maozhizhi.domain

import com.belrarel.maozhizhi.data.ProjectStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChartPackageTest {
    /**
     * A minimal valid package: one 4-wide, 3-row block and one section repeating rows 1 to 3
     * twice. Each call builds a fresh object, so mutations never leak between cases.
     */
    private fun good() = JSONObject("""{"format":"maozhizhi.chart","version":1,"name":"Rib","note":"",
        "blocks":[{"name":"A","firstPrintedRow":1,"rows":["KPKP","PKPK","KPKP"]}],
        "sections":[{"block":0,"firstRow":1,"lastRow":3,"repeats":2}],
        "rules":{"frontView":true,"firstRowRightSide":true,"firstRowRightToLeft":true}}""")

    @Test
    fun decodesAndImportsIntoTheStore() {
        val store = ProjectStore(RuntimeEnvironment.getApplication(), true)
        val project = store.importPackage(ChartPackage.decode(good().toString().toByteArray()))
        assertEquals(project, store.project(project.id))
        // Rows 1 to 3 repeated twice gives 3 × 2 = 6 rows.
        assertEquals(6, project.totalRows)
        // Row letters map column by column, K to KNIT and P to PURL.
        assertEquals(listOf(Stitch.KNIT, Stitch.PURL, Stitch.KNIT, Stitch.PURL), project.blocks[0].cells[0].map { it.stitch })
        // The section's block index 0 is replaced by the generated id of the block it points at.
        assertEquals(project.blocks[0].id, project.sections[0].blockID)
        // An imported project starts unconfirmed even though the package carries reading rules.
        assertTrue(!project.rules.confirmed && !project.isConfirmed)
        // A restart of the store reads the project back from disk.
        assertEquals(project.blocks[0].cells, ProjectStore(RuntimeEnvironment.getApplication(), true).project(project.id)!!.blocks[0].cells)
    }

    @Test
    fun refusesEachBrokenRule() {
        // Each entry pairs the exact expected message with one mutation, so renaming a message in
        // ChartPackage breaks this test. The row cap case uses 67 sections × 3 rows × 100 repeats
        // = 20,100 rows.
        val cases = listOf<Pair<String, (JSONObject) -> Unit>>(
            "missing blocks" to { it.remove("blocks") },
            "missing sections" to { it.remove("sections") },
            "missing rules" to { it.remove("rules") },
            "format" to { it.put("format", "other") },
            "version" to { it.put("version", 7) },
            "blocks" to { it.put("blocks", JSONArray()) },
            "sections" to { it.put("sections", JSONArray()) },
            "name/note" to { it.put("name", "") },
            "rows" to { it.getJSONArray("blocks").getJSONObject(0).remove("rows") },
            "castOnStitches" to { it.put("version", 2).put("castOnStitches", 121) },
            "v2 fields in v1" to { it.put("finishingNote", "bind off") },
            "v4 fields in older version" to { it.getJSONObject("rules").put("circular", true) },
            "row count" to { it.getJSONArray("blocks").getJSONObject(0).put("rows", JSONArray()) },
            "width" to { it.getJSONArray("blocks").getJSONObject(0).put("rows", JSONArray(listOf("K".repeat(121)))) },
            "uneven width" to { it.getJSONArray("blocks").put(JSONObject().put("name", "B").put("rows", JSONArray(listOf("KP")))) },
            "illegal stitch" to { it.getJSONArray("blocks").getJSONObject(0).put("rows", JSONArray(listOf("KPKX"))) },
            "printed row" to { it.getJSONArray("blocks").getJSONObject(0).put("firstPrintedRow", -1) },
            "source map" to { it.getJSONArray("blocks").getJSONObject(0).put("sourceColumns", 4) },
            "section block" to { it.getJSONArray("sections").getJSONObject(0).put("block", 1) },
            "repeats" to { it.getJSONArray("sections").getJSONObject(0).put("repeats", 0) },
            "section range" to { it.getJSONArray("sections").getJSONObject(0).put("firstRow", 3).put("lastRow", 2) },
            "section rows" to { it.getJSONArray("sections").getJSONObject(0).put("lastRow", 4) },
            "too many rows" to { it.put("sections", JSONArray(List(67) { JSONObject("""{"block":0,"firstRow":1,"lastRow":3,"repeats":100}""") })) },
            "invalid base64" to { it.put("sourceImageBase64", "%%%") },
        )
        for ((message, breakIt) in cases) {
            // also applies the mutation to the fresh copy and returns that copy.
            val json = good().also(breakIt)
            try {
                // fail sits inside the try after decode; its AssertionError is not a
                // ChartPackageException, so an accepted package escapes the catch and fails the
                // test.
                ChartPackage.decode(json.toString().toByteArray()); fail("accepted: $message")
            } catch (e: ChartPackageException) {
                assertEquals(message, e.message)
            }
        }
        // A lone opening brace fails JSON parsing itself.
        try { ChartPackage.decode("{".toByteArray()); fail() } catch (e: ChartPackageException) { assertEquals("invalid json", e.message) }
        // One byte over MAX_BYTES, all zeros and not JSON, is reported as too large rather than
        // invalid json, so the size check comes first.
        try { ChartPackage.decode(ByteArray(ChartPackage.MAX_BYTES + 1)); fail() } catch (e: ChartPackageException) { assertEquals("package too large", e.message) }
        try {
            // The trailing lambda is an image check that rejects everything. Well-formed base64 it
            // refuses gives the message image, unlike the invalid base64 case above.
            ChartPackage.decode(good().put("sourceImageBase64", "AAAA").toString().toByteArray()) { false }; fail()
        } catch (e: ChartPackageException) { assertEquals("image", e.message) }
    }
}
