/*
 * Lists the stitches a chart cell can hold, each with a serialized name and a one-character code.
 * The companion lookups turn either form back into the enum. Per-stitch properties give the
 * wrong-side equivalent, the input and output stitch counts, and the cable width.
 */
package com.belrarel.maozhizhi.domain

/** 一个可渲染的针法。wire 为序列化名，code 为紧凑字符。 */
enum class Stitch(val wire: String, val code: Char) {
  // Cable marks.
  CABLE_FRONT_5("cableFront5", 'G'), CABLE_BACK_5("cableBack5", 'H'),
  CABLE_FRONT_6("cableFront6", 'A'), CABLE_BACK_6("cableBack6", 'B'),
  CABLE_FRONT_4("cableFront4", 'C'), CABLE_BACK_2("cableBack2", 'F'),

  KNIT("knit", 'K'), PURL("purl", 'P'),
  UNKNOWN("unknown", 'U'),
  NO_STITCH("noStitch", '.'),
  YARN_OVER("yarnOver", 'O'),
  MAKE_LEFT("makeLeft", 'M'),
  MAKE_PURL("makePurl", 'N'),
  MAKE_RIGHT("makeRight", 'T'),
  SLIP_FRONT("slipFront", 'S'),
  LEFT_DECREASE("leftDecrease", 'L'),
  RIGHT_DECREASE("rightDecrease", 'R'),
  RIGHT_PURL_DECREASE("rightPurlDecrease", 'D'),
  LEFT_PURL_DECREASE("leftPurlDecrease", 'E');

  /** 反面对应的针法。 */
  val inverse: Stitch
    get() = when (this) { KNIT -> PURL; PURL -> KNIT; NO_STITCH, YARN_OVER -> this;
      // On the wrong side each decrease switches to the purl form leaning the other way.
      // LEFT_DECREASE becomes RIGHT_PURL_DECREASE, and inverting that gives LEFT_DECREASE back.
      LEFT_DECREASE -> RIGHT_PURL_DECREASE; RIGHT_DECREASE -> LEFT_PURL_DECREASE;
      RIGHT_PURL_DECREASE -> LEFT_DECREASE; LEFT_PURL_DECREASE -> RIGHT_DECREASE;
      else -> UNKNOWN }  // 无对应针法时为"未知"

  /** 该针法消耗多少输入针（并针=2）。 */
  val consumed: Int get() = when (this) {
    // The net change is produced minus consumed. A yarn over gives 1 − 0 = +1, a decrease gives 1
    // − 2 = −1, and NO_STITCH gives 0 − 0 = 0.
    NO_STITCH,
    YARN_OVER, MAKE_LEFT, MAKE_PURL, MAKE_RIGHT -> 0
    LEFT_DECREASE, RIGHT_DECREASE, RIGHT_PURL_DECREASE, LEFT_PURL_DECREASE -> 2
    // Cable marks occupy one input.
    CABLE_FRONT_6, CABLE_BACK_6, CABLE_FRONT_5, CABLE_BACK_5,
    CABLE_FRONT_4, CABLE_BACK_2 -> 1
    else -> 1
  }

  /** 该针法产出多少针（单并=1）。 */
  val produced: Int get() = if (this == NO_STITCH) 0 else 1

  /** 除下针、上针与未知外，都算收放针。 */
  val isShaping: Boolean get() = this != KNIT && this != PURL && this != UNKNOWN

  /**
   * This is the cable's chart width, while consumed reports 1 for every cable.
   */
  val cableWidth: Int? get() = when (this) {
    CABLE_FRONT_6, CABLE_BACK_6 -> 6
    CABLE_FRONT_5, CABLE_BACK_5 -> 5
    CABLE_FRONT_4 -> 4
    CABLE_BACK_2 -> 2
    else -> null
  }

  companion object {
    /**
     * This is a linear scan that returns null for an unmatched code. Every code and every wire
     * name is distinct, so a match is never ambiguous.
     */
    fun fromCode(code: Char) = entries.firstOrNull { it.code == code }
    fun fromWire(wire: String) = entries.firstOrNull { it.wire == wire }
  }
}
