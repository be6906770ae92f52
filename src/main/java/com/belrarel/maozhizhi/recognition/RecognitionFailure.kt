/*
 * Lists the three failure reasons that RecognitionException carries.
 */
package com.belrarel.maozhizhi.recognition

enum class RecognitionFailure { UNREADABLE, GRID, CORNERS }
