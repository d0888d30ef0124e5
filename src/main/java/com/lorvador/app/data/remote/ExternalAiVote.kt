package com.lorvador.app.data.remote

/**
 * External LLM vote used by the AI Council.
 */
data class ExternalAiVote(val provider: String, val action: String, val topSymbol: String, val rationale: String, val latencyMs: Long)
