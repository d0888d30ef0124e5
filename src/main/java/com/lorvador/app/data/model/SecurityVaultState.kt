/*
 * Snapshot of the vault's lock settings, its failed-attempt count, the time a lockout ends in
 * milliseconds, and its list of audit entries.
 */
package com.lorvador.app.data.model

data class SecurityVaultState(
    val isPinConfigured: Boolean = false,
    val isLocked: Boolean = false,
    val biometricEnabled: Boolean = true,
    val screenCaptureShieldEnabled: Boolean = true,
    val autoLockIdleMinutes: Int = 5,
    val failedAttempts: Int = 0,
    val lockoutUntilMs: Long = 0L,
    val auditLog: List<SecurityAuditEntry> = emptyList()
)
