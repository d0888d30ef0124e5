/*
 * Builds a timestamped Markdown bug entry from a screen name, a user note and telemetry, with both
 * texts passed through the vault's redaction. It then appends the entry to a report file in
 * internal storage and to a second copy in external app storage when that storage is available.
 * Each file gets a header on first use and is trimmed once it passes the size limit.
 */
package com.lorvador.app.core

import android.content.Context
import com.lorvador.app.data.security.OwnerSecurityVault
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CapitalBugReportManager {
    private const val FILE_NAME = "BUG_REPORT.md"
    private const val MAX_BYTES = 120 * 1024 // 120 KB rotation threshold

    fun appendReport(context: Context, screenName: String, userNote: String, telemetrySummary: String): String {
        val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(Date())
        // A blank note is replaced by a placeholder, so the User Report line never starts out
        // empty.
        val safeNote = OwnerSecurityVault.redactSecrets(userNote.trim().ifBlank { "No note entered" })
        val safeTelemetry = OwnerSecurityVault.redactSecrets(telemetrySummary.trim())

        val sb = StringBuilder()
        sb.appendLine("\n## [$timeStamp] Screen: $screenName")
        sb.appendLine("- **User Report:** $safeNote")
        // Telemetry that is blank after trimming and redaction leaves out the whole fenced block.
        if (safeTelemetry.isNotBlank()) {
            sb.appendLine("- **HUD Telemetry:**")
            sb.appendLine("```text")
            sb.appendLine(safeTelemetry)
            sb.appendLine("```")
        }
        
        val reportPayload = sb.toString()
        
        val targetFiles = mutableListOf<File>()
        targetFiles.add(File(context.applicationContext.filesDir, FILE_NAME))
        context.applicationContext.getExternalFilesDir(null)?.let { extDir ->
            targetFiles.add(File(extDir, FILE_NAME))
        }
        
        for (file in targetFiles) {
            // A failure on one file is swallowed, so the other file is still written and the
            // caller still gets the payload.
            runCatching {
                file.parentFile?.mkdirs()
                if (!file.exists()) {
                    file.writeText("# LorvaDor Live Bug & Diagnostics Report\n")
                }
                
                // Rotate if file size exceeds threshold
                if (file.length() > MAX_BYTES) {
                    val content = file.readText()
                    // Keeps the last 61,440 characters (half of 120 KB) behind a new header; this
                    // counts characters, not bytes.
                    val rotated = content.takeLast(MAX_BYTES / 2)
                    file.writeText("# LorvaDor Live Bug & Diagnostics Report (Rotated)\n$rotated")
                }
                
                file.appendText(reportPayload)
            }
        }
        
        // Trimming drops the leading newline that separates entries inside the file.
        return reportPayload.trim()
    }
}
