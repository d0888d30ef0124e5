/*
 * Bundles external model votes with a summary and a pick; defaults give HOLD, no symbol and a zero
 * consult time.
 */
package com.lorvador.app.data.remote

data class MultiAiCouncilReport(
    val votes: List<ExternalAiVote> = emptyList(),
    val consensusSummary: String = "Local Quant Engine active. Add a free Groq, Gemini, or OpenRouter key in Agents tab to link live external LLMs.",
    val recommendedSymbol: String = "",
    val recommendedAction: String = "HOLD",
    val lastConsultedAtMs: Long = 0L
)
