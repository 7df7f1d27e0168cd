package com.dorneto.analyze

/** One classified balance change; amountCents is always the size of the change. */
data class LedgerEvent(
    val ts: Long,
    val currency: String,
    val type: EventType,
    val amountCents: Long,
    val confidence: Confidence,
    val note: String = "",
)
