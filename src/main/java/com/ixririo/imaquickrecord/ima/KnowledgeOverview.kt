/*
 * Immutable value holding a title, raw notes and three nullable fields.
 */
package com.ixririo.imaquickrecord.ima

/**
 * Being a data class, equality and copy() cover all five fields.
 */
data class KnowledgeOverview(
    val title: String,
    val mediaId: String?,
    val highlight: String?,
    val mediaInfoSummary: String?,
    val rawNotes: String,
)
