/*
 * Builds parts of a security screen in Compose: a column block for in-app updates and the AI
 * assistant, a lazy-list card that wraps the security audit trail, and a helper that closes the
 * receive dialog. The composables keep no state of their own. They draw only what the caller
 * passes in and report taps through callbacks. Whoever owns the update flags and the dialog's
 * MutableState must change them for the screen to recompose.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.SecurityVaultState
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextSecondary

/**
 * Declared on ColumnScope so its children stack in the caller's Column, and the two Row buttons
 * can share width through weight.
 */
@Composable
private fun ColumnScope.UpdatesAndAiSupportContent(
    isInstallingUpdate: Boolean,
    updateProgressPct: Int,
    updateStatusMessage: String?,
    onInstallInternalUpdate: () -> Unit,
    onOpenAiSupport: () -> Unit
) {
    Text(
        text = "APP UPDATES & 24/7 AI ASSISTANT",
        color = hudMint,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = hudMonoFont
    )
    Text(
        text = "Install updates internally inside the app (no browser re-download) or chat with your 24/7 LorvaDor AI Assistant.",
        color = hudTextSecondary,
        fontSize = 11.sp
    )
    // An install in progress takes priority: any status message passed during installation is
    // hidden until isInstallingUpdate turns false.
    if (isInstallingUpdate) {
        Text(text = "Downloading update internally: $updateProgressPct%", color = hudCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
        // The progress lambda takes a fraction, so the percent is divided by 100; for example, 45
        // becomes 0.45. This code does not clamp updateProgressPct.
        LinearProgressIndicator(progress = { updateProgressPct / 100f }, modifier = Modifier.fillMaxWidth(), color = hudMint)
    } else if (!updateStatusMessage.isNullOrBlank()) {
        Text(text = updateStatusMessage, color = hudCyan, fontSize = 11.sp)
    }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The button is disabled while installing, so onInstallInternalUpdate cannot fire again
        // until the caller clears the flag. Its label switches to the live percent at the same
        // time.
        Button(
            onClick = onInstallInternalUpdate,
            modifier = Modifier.weight(1f),
            enabled = !isInstallingUpdate,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
        ) {
            Text(text = if (isInstallingUpdate) "UPDATING $updateProgressPct%" else "INSTALL UPDATE", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
        }
        // This button is always enabled, and its test tag lets UI tests find it by that string.
        OutlinedButton(
            onClick = onOpenAiSupport,
            modifier = Modifier.weight(1f).testTag("capital_ai_support_button"),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.2.dp, hudCyan)
        ) {
            Text(text = "AI ASSISTANT", color = hudCyan, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
        }
    }
}

@Composable
private fun LazyItemScope.AuditTrailItem(sec: SecurityVaultState) {
    // The card supplies only the border and frame. The rows come from AuditTrailContent, which
    // relies on the card's ColumnScope.
    HudGlassCard(borderColor = hudBorder) {
        AuditTrailContent(sec)
    }
}

@Composable
private fun ColumnScope.AuditTrailContent(sec: SecurityVaultState) {
    // The header counts the whole log, even though at most six entries are listed below. A log of
    // 10 entries shows "(10)" above six lines.
    Text(
        text = "SECURITY AUDIT TRAIL (${sec.auditLog.size})",
        color = hudTextSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = hudMonoFont
    )
    // Only the six most recent entries are shown
    sec.auditLog.take(6).forEach { entry ->
        Text(
            text = "[${entry.category}] ${entry.message}",
            color = if (entry.isCritical) hudCrimson else hudTextSecondary,
            fontSize = 10.sp,
            fontFamily = hudMonoFont
        )
    }
}

/**
 * Writing false to the shared MutableState makes every composable that reads it recompose, which
 * hides the dialog.
 */
private fun dismissReceiveDialog(showReceiveDialog: MutableState<Boolean>) {
    showReceiveDialog.value = false
}
