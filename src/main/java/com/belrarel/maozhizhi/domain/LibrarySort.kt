/*
 * Lists the sort modes that LibrarySettings.arranged switches on.
 */
package com.belrarel.maozhizhi.domain

enum class LibrarySort { RECENT, NAME, PROGRESS, MANUAL }
