/*
 * Checks the technique catalog for unique ids, source-library entries that are valid and kept
 * apart, and inverse pairs with equal stitch counts. It then checks symbol validity and encoding.
 * Finally it checks that every bundled example survives a package round trip and imports with no
 * shaping issues.
 */
package com.belrarel.maozhizhi.domain

import com.belrarel.maozhizhi.ui.techniqueMark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechniqueCatalogTest {
    @Test
    fun catalogEntriesAreUniqueValidAndPairedWithMatchingInverses() {
        val all = TechniqueCatalog.all
        // Equal sizes show that no entry was lost to a duplicate id in byID.
        assertEquals(all.size, TechniqueCatalog.byID.size)
        assertTrue(SourceTechniqueLibrary.available.all { it.valid })
        assertTrue(SourceTechniqueLibrary.all.none { it.id in TechniqueCatalog.byID })
        for (symbol in all) {
            if (symbol.inverse == null) continue
            // reversed resolves the inverse id to its entry; the two must point at each other and
            // share consumed, produced and span.
            val other = symbol.reversed!!
            assertEquals(symbol.id, other.inverse)
            assertEquals(listOf(symbol.consumed, symbol.produced, symbol.span), listOf(other.consumed, other.produced, other.span))
        }
        // Every cable takes and makes exactly as many stitches as it spans.
        assertTrue(all.filter { it.family == "cable" }.all { it.consumed == it.span && it.produced == it.span })
    }

    @Test
    fun symbolValidityAndCodingRules() {
        val knit = TechniqueCatalog.byID.getValue("knit")
        // A catalogued id must keep its catalog entry; other ids are custom ones with a detail.
        assertFalse(knit.copy(abbr = "K").valid)
        val custom = TechniqueSymbol("custom.1", "Nupp", "Nupp", "np", "custom", 1, 1, 1, null, "abbr", "", "Work five", "Work five", true)
        // Dropping the English detail, using an id without the custom prefix, or a zero span each
        // makes the symbol invalid.
        assertTrue(custom.valid)
        assertFalse(custom.copy(detailEn = "").valid)
        assertFalse(custom.copy(id = "nupp").valid)
        assertFalse(custom.copy(span = 0).valid)
        assertEquals(custom, TechniqueSymbol.decode(custom.encoded()))
        assertNull(TechniqueSymbol.decode(custom.encoded()).inverse)
        // Cells for unknown ids stay unresolved; source-library ids resolve.
        assertTrue(techniqueCell("nope").unresolved)
        assertFalse(techniqueCell("custom.source.halden.right3").unresolved)
        // techniqueMark maps each source-library symbol to a drawing kind, listed here in library
        // order.
        assertEquals(listOf("sourceRightThree", "sourceTwistedThree", "sourceSeven", "bindOff"), SourceTechniqueLibrary.all.map { techniqueMark(it).kind })
    }

    @Test
    fun examplesShowTheirTechniqueAndImportWithBalancedStitches() {
        for (example in TechniqueExamples.all) {
            assertEquals(example.id, example.symbol.id)
            val pack = ChartPackage.decode(ChartPackage.encode(example.chartPackage))
            assertTrue(pack.blocks[0].techniqueCells!!.flatten().any { it.symbol?.id == example.id })
            // A stub store that accepts every save and keeps no images.
            val project = ChartPackage.importProject(pack, object : ChartPackageStore {
                override fun save(project: KnittingProject) = true
                override fun writeImage(bytes: ByteArray) = ""
                override fun readImage(file: String): ByteArray? = null
                override fun deleteImage(file: String) {}
            })
            // The example's English name is the failure message.
            assertEquals(example.en, emptyList<Int>(), project.shapingIssues)
            assertTrue(project.blocks.all { b -> b.cells.flatten().none { it.unresolved } })
        }
    }
}
