/*
 * Defines the built-in techniques taken from the Halden source's legend and exposes them alongside
 * the general technique catalog. Each entry is a decrease: three or seven stitches become one, and
 * the bind-off turns one stitch into none. The `available` list combines these entries with the
 * catalog, while `byID` looks up only the entries defined here. Both are computed once, when the
 * object is first used, from `TechniqueCatalog.all` and `all`.
 */
package com.belrarel.maozhizhi.domain

object SourceTechniqueLibrary {
    /**
     * Each id is its independenceGroupID with "custom." in front. The net change per use is input
     * minus output: compound7 removes 7 − 1 = 6 stitches, and the bind-off removes 1. Only the
     * bind-off carries a non-null sfCode.
     */
    val all: List<TechniqueSymbol> = listOf(
        TechniqueSymbol(
            id = "custom.source.halden.right3",
            nameZh = "右上三并一（哈尔登图例）",
            nameEn = "Right-over three-to-one (Halden legend)",
            shortLabel = "right3",
            category = "decrease",
            inputStitchCount = 3,
            outputStitchCount = 1,
            widthInColumns = 1,
            sfCode = null,
            independenceGroupID = "source.halden.right3",
            trustLevel = "",
            instructionZh = "哈尔登原稿第7页：按右上三并一图例将三针并成一针；具体操作以原稿说明为准。",
            instructionEn = "Halden source, page 7: combine three stitches into one using the right-over decrease shown in its legend. Follow the source instructions.",
            builtIn = true
        ),
        TechniqueSymbol(
            id = "custom.source.halden.twist3",
            nameZh = "左上扭三并一（哈尔登图例）",
            nameEn = "Twisted three-to-one (Halden legend)",
            shortLabel = "twist3",
            category = "decrease",
            inputStitchCount = 3,
            outputStitchCount = 1,
            widthInColumns = 1,
            sfCode = null,
            independenceGroupID = "source.halden.twist3",
            trustLevel = "",
            instructionZh = "哈尔登原稿第7页：按左上扭三并一图例，将三针扭并成一针；保留原图扭向。",
            instructionEn = "Halden source, page 7: work the twisted three-to-one decrease, preserving the twist direction shown in the source legend.",
            builtIn = true
        ),
        TechniqueSymbol(
            id = "custom.source.halden.compound7",
            nameZh = "复合七并一（哈尔登图例）",
            nameEn = "Compound seven-to-one (Halden legend)",
            shortLabel = "compound7",
            category = "decrease",
            inputStitchCount = 7,
            outputStitchCount = 1,
            widthInColumns = 1,
            sfCode = null,
            independenceGroupID = "source.halden.compound7",
            trustLevel = "",
            instructionZh = "哈尔登原稿第7页：先左上扭三并一，再左上四并一，最后拨收成一针。共七针变成一针。",
            instructionEn = "Halden source, page 7: work the twisted three-to-one group, then the four-to-one group, then pass over to leave one stitch. Seven stitches become one.",
            builtIn = true
        ),
        TechniqueSymbol(
            id = "custom.source.halden.frontViewBindOff",
            nameZh = "收针（哈尔登反面图例）",
            nameEn = "Wrong-side bind-off (Halden legend)",
            shortLabel = "BO",
            category = "decrease",
            inputStitchCount = 1,
            outputStitchCount = 0,
            widthInColumns = 1,
            sfCode = "bindOff",
            independenceGroupID = "source.halden.frontViewBindOff",
            trustLevel = "",
            instructionZh = "哈尔登原稿第7页：正面图解中的收针记号。该行在反面按原图收针，保留继续编织的工作线圈。",
            instructionEn = "Halden source, page 7: a bind-off mark in the front-view chart, executed on the wrong side. Retain the working loop as instructed by the source.",
            builtIn = true
        )
    )

    /**
     * Catalog entries come first and these four follow. Plain list concatenation keeps both
     * entries if an id appears in both sources.
     */
    val available: List<TechniqueSymbol> =
        TechniqueCatalog.all + all

    /**
     * The map is keyed only by this object's four ids. Catalog ids are not in it, so looking one
     * up here returns null.
     */
    val byID: Map<String, TechniqueSymbol> =
        all.associateBy { it.id }
}
