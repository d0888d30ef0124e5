/*
 * Builds parts of the treasury security screen as plain functions that are handed their state and
 * scope receivers. The PIN pieces read SecurityVaultState and hold the dialog flag as a
 * MutableState, while the firewall card reads LorvaDorUiState and receives a
 * VetoFirewallConfig callback.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.SecurityVaultState
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudViolet

// Opens the PIN setup dialog.
internal fun treasurySecurityScreenLambda106Lambda105Lambda76Lambda75Lambda69Lambda68(
    showPinSetupDialogDelegate: MutableState<Boolean>
) {
    // The MutableState holder itself is passed, not its current value, so the callee gets the
    // state object along with true.
    treasurySecurityScreenLambda21(showPinSetupDialogDelegate, true)
}

// Label of the owner PIN button; the wording depends on whether a PIN is already set.
@Composable
internal fun treasurySecurityScreenLambda106Lambda105Lambda76Lambda75Lambda70(
    sec: SecurityVaultState,
    thisButton: RowScope
) {
    // A configured PIN shows the UPDATE wording; an unset one shows SET with the RECOMMENDED hint.
    Text(
        if (sec.isPinConfigured) "UPDATE 6-DIGIT OWNER PIN" else "SET 6-DIGIT OWNER PIN (RECOMMENDED)",
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = hudMonoFont
    )
}

// Firewall settings card in the security list.
@Composable
internal fun treasurySecurityScreenLambda106Lambda105Lambda90(
    uiState: LorvaDorUiState,
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    thisItem: LazyItemScope
) {
    // Read on each composition, so a new uiState with a changed firewallConfig recomposes this
    // card with it.
    val fw = uiState.firewallConfig
    HudGlassCard(accentColor = hudViolet) {
        // The card's content receiver goes on as this, together with the config and the update
        // callback.
        treasurySecurityScreenLambda106Lambda105Lambda90Lambda89(fw, onUpdateFirewall, this)
    }
}
