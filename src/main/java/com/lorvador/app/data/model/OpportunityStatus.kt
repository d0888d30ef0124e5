/*
 * Lists the opportunity lifecycle states, each with a display label that can differ from its name.
 */
package com.lorvador.app.data.model

enum class OpportunityStatus(val label: String) {
    DISCOVERED("LIVE ROUTE"),
    VETOED("VETOED"),
    DELIVERABLE_READY("JUPITER READY"),
    EXECUTED_PAPER("PAPER WIN"),
    MISSED_PAPER("PAPER STOP"),
    APPROVED_LIVE("ON-CHAIN LIVE");
}
