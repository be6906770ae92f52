/*
 * Names five filter choices: all, knitting, drafts, finished and archived.
 */
package com.belrarel.maozhizhi.domain

enum class LibraryFilter { ALL, KNITTING, DRAFTS, FINISHED, ARCHIVED }
