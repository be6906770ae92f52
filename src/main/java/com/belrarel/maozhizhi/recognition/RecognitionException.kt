/*
 * Carries a RecognitionFailure as its reason, with no message or cause.
 */
package com.belrarel.maozhizhi.recognition

class RecognitionException(val reason: RecognitionFailure) : Exception()
