/*
 * Agent states, each with a display label; PRODUCING shows as EXECUTING.
 */
package com.lorvador.app.data.model

enum class AgentStatus(val label: String) {
    ACTIVE("ACTIVE"),
    SCOUTING("SCOUTING"),
    PRODUCING("EXECUTING"),
    PAUSED("PAUSED"),
    VETOED("VETOED"),
    RETIRED("RETIRED")
}
