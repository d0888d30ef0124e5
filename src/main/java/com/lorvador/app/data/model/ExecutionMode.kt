/*
 * Two execution modes, each with a full label and short badge.
 */
package com.lorvador.app.data.model

enum class ExecutionMode(val label: String, val badge: String) {
    PAPER_SIMULATION("Paper Simulation", "PAPER SIM"),
    LIVE_AUTONOMOUS("Live SOL Vault", "LIVE VAULT")
}
