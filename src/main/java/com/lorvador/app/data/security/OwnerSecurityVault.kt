/*
 * Gates the app behind a six-digit owner PIN that is stored only as a salted PBKDF2 hash in
 * private SharedPreferences. Failed attempts trigger escalating cooldowns, and an idle timeout can
 * lock the vault again. Every public call may update preferences or in-memory fields, then adds an
 * entry to an audit log that lives only in memory, and returns a new state that snapshot rebuilds
 * from preferences. The lock flag and the last-activity time exist only in this instance. The code
 * expects loadInitialState at startup, recordOwnerActivity on owner interaction and
 * checkIdleLockOnResume when the app resumes.
 */
package com.lorvador.app.data.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.lorvador.app.data.model.SecurityAuditEntry
import com.lorvador.app.data.model.SecurityVaultState
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.collections.ArrayDeque

class OwnerSecurityVault(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Holds the newest entry first and at most MAX_AUDIT entries. It is rebuilt empty for each
     * instance, so the log does not survive a restart.
     */
    private val auditEntries = ArrayDeque<SecurityAuditEntry>()
    /**
     * Starts at construction, so the idle timer runs from creation until the first unlock or
     * recorded activity.
     */
    private var lastActivityMs: Long = System.currentTimeMillis()
    // The lock flag of the last state handed out, so logging an event or a policy change keeps it.
    private var locked = false

    /**
     * Reads the persisted failure count and lockout deadline, so a cooldown started before a
     * restart still applies. Missing keys fall back to biometric on, shield on and a 5 minute idle
     * limit.
     */
    fun loadInitialState(): SecurityVaultState {
        val hasPin = !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()
        val biometricEnabled = prefs.getBoolean(KEY_BIOMETRIC, true)
        val flagSecure = prefs.getBoolean(KEY_FLAG_SECURE, true)
        val idleMins = prefs.getInt(KEY_IDLE_MINS, 5)
        val failedAttempts = prefs.getInt(KEY_FAILED, 0)
        val lockUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)

        locked = hasPin
        addAudit(
            category = "VAULT_INIT",
            message = if (hasPin) "Owner Vault armed (PIN + Hardware Shield active)" else "Owner Vault ready — set 6-digit Owner PIN in Vault tab"
        )

        return SecurityVaultState(
            isPinConfigured = hasPin,
            isLocked = hasPin,
            biometricEnabled = biometricEnabled,
            screenCaptureShieldEnabled = flagSecure,
            autoLockIdleMinutes = idleMins,
            failedAttempts = failedAttempts,
            lockoutUntilMs = lockUntil,
            auditLog = auditEntries.toList()
        )
    }

    fun setOwnerPin(pin: String): Result<SecurityVaultState> {
        return runCatching {
            val clean = pin.trim()
            // Trimming first means " 123456 " is accepted, while "12345a" or "1234567" throw.
            // runCatching turns the throw into Result.failure and nothing is written.
            if (clean.length != 6 || !clean.all { it.isDigit() }) {
                throw IllegalArgumentException("Owner PIN must be exactly 6 digits.")
            }
            // A fresh random salt on every call makes setting the same PIN twice store two
            // different hashes.
            val salt = ByteArray(PBKDF2_SALT_LEN)
            SecureRandom().nextBytes(salt)
            val hash = pbkdf2(clean, salt)
            prefs.edit()
                .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                .putInt(KEY_FAILED, 0)
                .putLong(KEY_LOCKOUT_UNTIL, 0L)
                .apply()
            lastActivityMs = System.currentTimeMillis()
            addAudit("PIN_ARMED", "6-digit Owner PIN hashed with PBKDF2-HMAC-SHA256 (65,536 rounds)")
            // Setting a PIN leaves the vault unlocked and clears any earlier failures or cooldown.
            snapshot(isLocked = false)
        }
    }

    fun verifyPin(pin: String, nowMs: Long = System.currentTimeMillis()): Pair<Boolean, SecurityVaultState> {
        val lockUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)
        // During a cooldown the PIN is not hashed and the failure count does not grow. The attempt
        // is only logged as critical.
        if (nowMs < lockUntil) {
            addAudit("LOCKOUT_BLOCK", "PIN attempt blocked during active security cooldown", critical = true)
            return false to snapshot(true)
        }

        val saltB64 = prefs.getString(KEY_PIN_SALT, null)
        val hashB64 = prefs.getString(KEY_PIN_HASH, null)
        // With no salt or hash stored there is nothing to check, so any input counts as valid and
        // the vault reports unlocked.
        if (saltB64.isNullOrBlank() || hashB64.isNullOrBlank()) {
            lastActivityMs = nowMs
            return true to snapshot(false)
        }

        val expectedHash = Base64.decode(hashB64, Base64.NO_WRAP)
        val candidate = pbkdf2(pin.trim(), Base64.decode(saltB64, Base64.NO_WRAP))
        // Returns false on any differing byte or on differing lengths.
        val valid = MessageDigest.isEqual(expectedHash, candidate)

        if (valid) {
            prefs.edit()
                .putInt(KEY_FAILED, 0)
                .putLong(KEY_LOCKOUT_UNTIL, 0L)
                .apply()
            lastActivityMs = nowMs
            addAudit("OWNER_UNLOCK", "Owner PIN verified successfully")
            return true to snapshot(false)
        }

        // The count only goes back to zero after a correct PIN, a biometric unlock or a new PIN.
        // Failures 1–2 get no cooldown, 3–4 get 20 s and 5 or more get 60 s each. For example, a
        // third failure at nowMs = 1_000_000 sets the deadline to 1_020_000.
        val failed = prefs.getInt(KEY_FAILED, 0) + 1
        val cooldown = when {
            failed >= 5 -> 60_000L
            failed >= 3 -> 20_000L
            else -> 0L
        }
        // A deadline of 0 means no cooldown, because the check above is then false for any
        // non-negative time.
        val deadline = if (cooldown > 0L) nowMs + cooldown else 0L
        prefs.edit()
            .putInt(KEY_FAILED, failed)
            .putLong(KEY_LOCKOUT_UNTIL, deadline)
            .apply()

        val msg = if (cooldown > 0L) "Invalid PIN (#$failed) — vault locked for ${cooldown / 1000}s" else "Invalid PIN attempt (#$failed)"
        addAudit("PIN_DENIED", msg, critical = true)
        return false to snapshot(true)
    }

    /**
     * Has the same reset effect as a correct PIN: it clears the failure count and any active
     * cooldown.
     */
    fun unlockViaBiometric(): SecurityVaultState {
        prefs.edit().putInt(KEY_FAILED, 0).putLong(KEY_LOCKOUT_UNTIL, 0L).apply()
        lastActivityMs = System.currentTimeMillis()
        addAudit("BIOMETRIC_UNLOCK", "Owner verified via hardware biometric prompt")
        return snapshot(false)
    }

    fun lockNow(reason: String = "Manual Owner Vault Lock"): SecurityVaultState {
        addAudit("VAULT_LOCKED", reason)
        return snapshot(true)
    }

    fun checkIdleLockOnResume(nowMs: Long = System.currentTimeMillis()): SecurityVaultState? {
        if (prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()) return null
        // Values below 1 are raised to 1 minute. The default 5 gives 300_000 ms.
        val idleLimitMs = prefs.getInt(KEY_IDLE_MINS, 5).coerceAtLeast(1) * 60_000L
        val idleElapsed = nowMs - lastActivityMs
        // lastActivityMs is left unchanged here, so later calls keep returning a locked state
        // until activity is recorded or an unlock runs.
        if (idleElapsed >= idleLimitMs) {
            addAudit("IDLE_LOCK", "Auto-locked vault after inactivity timeout")
            return snapshot(true)
        }
        return null
    }

    fun recordOwnerActivity(nowMs: Long = System.currentTimeMillis()) {
        lastActivityMs = nowMs
    }

    fun setBiometricEnabled(enabled: Boolean): SecurityVaultState {
        prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
        addAudit("POLICY", "Biometric hardware unlock ${if (enabled) "ENABLED" else "DISABLED"}")
        // Passing the stored flag keeps the current lock status while the policy change is
        // reported.
        return snapshot(locked)
    }

    fun setScreenCaptureShield(enabled: Boolean): SecurityVaultState {
        prefs.edit().putBoolean(KEY_FLAG_SECURE, enabled).apply()
        addAudit("POLICY", "Anti-screenshot FLAG_SECURE shield ${if (enabled) "ARMED" else "OFF"}")
        return snapshot(locked)
    }

    fun recordSecurityEvent(category: String, message: String, isCritical: Boolean = false): SecurityVaultState {
        // Only the message is redacted. The category is logged as given.
        addAudit(category, redactSecrets(message), isCritical)
        return snapshot(locked)
    }

    /**
     * Stores the requested flag even when no PIN exists, but the returned state is never locked
     * without a PIN. Every other field is re-read from preferences, where apply has already
     * updated the in-memory values.
     */
    private fun snapshot(isLocked: Boolean): SecurityVaultState {
        locked = isLocked
        val hasPin = !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()
        return SecurityVaultState(
            isPinConfigured = hasPin,
            isLocked = if (hasPin) isLocked else false,
            biometricEnabled = prefs.getBoolean(KEY_BIOMETRIC, true),
            screenCaptureShieldEnabled = prefs.getBoolean(KEY_FLAG_SECURE, true),
            autoLockIdleMinutes = prefs.getInt(KEY_IDLE_MINS, 5),
            failedAttempts = prefs.getInt(KEY_FAILED, 0),
            lockoutUntilMs = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L),
            auditLog = auditEntries.toList()
        )
    }

    private fun addAudit(category: String, message: String, critical: Boolean = false) {
        synchronized(auditEntries) {
            // The newest entry goes in front and the oldest are dropped once the count passes 40.
            auditEntries.addFirst(
                SecurityAuditEntry(
                    id = UUID.randomUUID().toString(),
                    category = category,
                    message = message,
                    isCritical = critical
                )
            )
            while (auditEntries.size > MAX_AUDIT) auditEntries.removeLast()
        }
    }

    /**
     * Runs 65,536 iterations of HMAC-SHA256 and returns a 256-bit, 32-byte key as the stored hash.
     */
    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS)
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return skf.generateSecret(spec).encoded
    }

    companion object {
        private const val PREFS_NAME = "lorvador_owner_security_vault"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_BIOMETRIC = "biometric"
        private const val KEY_FLAG_SECURE = "flag_secure"
        private const val KEY_IDLE_MINS = "idle_mins"
        private const val KEY_FAILED = "failed_attempts"
        private const val KEY_LOCKOUT_UNTIL = "lockout_until"
        private const val MAX_AUDIT = 40
        private const val PBKDF2_ITERATIONS = 65_536
        private const val PBKDF2_KEY_BITS = 256
        private const val PBKDF2_SALT_LEN = 16

        /** Strip obvious secrets from audit messages (base58-looking private keys, API tokens). */
        fun redactSecrets(raw: String): String {
            var out = raw
            out = out.replace(Regex("([1-9A-HJ-NP-Za-km-z]{64,90})"), "[REDACTED_PRIVKEY]")
            // Case-insensitive, and $1 keeps the keyword as written. "Token: abc123" becomes
            // "Token=[REDACTED]", with the separator normalised to "=".
            out = out.replace(Regex("(?i)(api[_-]?key|bearer|secret|token)[=:\\s]+\\S+"), "$1=[REDACTED]")
            return out
        }
    }
}
