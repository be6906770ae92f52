/*
 * Holds a date value together with an uptime value, both as Double numbers.
 */
package com.belrarel.maozhizhi.domain

data class TimingAnchor(val date: Double, val uptime: Double)
