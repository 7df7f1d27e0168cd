package com.dorneto.data

/** A pending request fetched from the relay. */
data class DshRequest(
    val id: String,
    val toolName: String,
    val reason: String?,
    val createdAt: Long,
    val canAnswer: Boolean = true,
)
