/*
 * A single audit record, stamped with the current wall-clock time unless a timestamp is passed in.
 */
package com.lorvador.app.data.model

data class SecurityAuditEntry(
    val id: String,
    val category: String,
    val message: String,
    val isCritical: Boolean = false,
    val timestampMs: Long = System.currentTimeMillis()
)
