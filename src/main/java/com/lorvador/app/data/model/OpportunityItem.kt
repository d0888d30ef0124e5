/*
 * Holds one income opportunity as an immutable record: token identity, source platform and link,
 * cost and payout estimates, market figures, ROI and risk scores, lifecycle status, and any
 * deliverable or paper result. Every field is a val, so any change means building a new instance,
 * usually through the generated copy.
 */
package com.lorvador.app.data.model

/**
 * Unless passed in, discoveredAtMs is read from the system clock each time an instance is built,
 * and status starts at DISCOVERED.
 */
data class OpportunityItem(
    val id: String,
    val title: String,
    val tokenSymbol: String,
    val tokenMint: String,
    val division: IncomeDivision,
    val sourcePlatform: String,
    val externalUrl: String,
    val summary: String,
    val estimatedPayoutUsd: Double,
    val estimatedCostUsd: Double,
    val apyPct: Double = 0.0,
    val priceUsd: Double = 0.0,
    val priceChange5mPct: Double = 0.0,
    val priceChange24hPct: Double = 0.0,
    val liquidityUsd: Double = 0.0,
    val roiScore: Int,
    val riskScore: Int,
    val status: OpportunityStatus = OpportunityStatus.DISCOVERED,
    val assignedAgentCallsign: String = "",
    val vetoReason: String? = null,
    val deliverableTitle: String = "",
    val deliverableContent: String = "",
    val netRealizedPaperUsd: Double = 0.0,
    val lastTxSignature: String? = null,
    val isLiveWebData: Boolean = true,
    val discoveredAtMs: Long = System.currentTimeMillis()
)
