/*
 * One chart cell as a mutable record of its current and detected stitch, a review flag, and
 * optional symbol and yarn details.
 */
package com.belrarel.maozhizhi.domain

public data class Cell(
    var stitch: Stitch,
    /** Stitch as originally detected; defaults to [stitch]. */
    var detected: Stitch = stitch,
    var reviewed: Boolean = false,
    var symbol: TechniqueSymbol? = null,
    var yarnColor: String? = null,
    var backYarnColor: String? = null,
    var yarnName: String? = null,
) {
    /**
     * Uses the data-class copy, so reassigning a field on either cell afterwards leaves the other
     * unchanged.
     */
    public fun copyOf(): Cell = copy()
}
