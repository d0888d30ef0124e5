/*
 * Immutable record of one veto decision: the opportunity, division, triggering rule, reason and
 * protected capital.
 */
package com.lorvador.app.data.model

/**
 * timestampMs defaults to the current epoch milliseconds when an instance is created.
 */
data class VetoDecisionLog(
    val id: String,
    val opportunityTitle: String,
    val division: IncomeDivision,
    val ruleTriggered: String,
    val reason: String,
    val capitalProtectedUsd: Double,
    val timestampMs: Long = System.currentTimeMillis()
)
