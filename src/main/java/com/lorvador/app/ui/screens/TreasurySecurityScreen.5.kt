/*
 * Routes value-moving and secret-revealing actions of a treasury security screen through an
 * auth-gate callback, and draws the panel that shows wallet secrets and the security settings
 * card. Each gated wrapper pairs a SensitiveAction with the real action and hands both to
 * onRequestAuthGate, so the caller decides whether the action runs. SecretsPanel keeps no state of
 * its own: it shows the given SolanaWalletSecrets and reports HIDE through a callback.
 * SecuritySettingsItem wraps SecurityCardContent in a mint-accented HudGlassCard and passes the
 * toggle and dialog state through unchanged.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.SecurityVaultState
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.data.model.SolanaWalletSecrets
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.theme.hudBlue
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary

// ═══════════════════════════════════════════════════════════════════
//  GATED ACTION WRAPPERS — value-moving / secret-revealing actions
//  go through the auth gate before executing.
// ═══════════════════════════════════════════════════════════════════

private fun sweepAllToSolGated(
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onSweepAllToSol: () -> Unit
) {
    // The sweep is passed as a lambda instead of being called here, so whether and when it runs is
    // left entirely to the gate callback.
    onRequestAuthGate(SensitiveAction.EXECUTE_LIVE_SWAP) { onSweepAllToSol() }
}

private fun convertAssetGated(
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onConvertAssetToSol: (HeldOnChainAsset) -> Unit,
    asset: HeldOnChainAsset
) {
    // Both sweep and single-asset conversion use EXECUTE_LIVE_SWAP, so the gate cannot tell them
    // apart by action type alone. The asset is captured in the lambda and reaches
    // onConvertAssetToSol only if the gate invokes it.
    onRequestAuthGate(SensitiveAction.EXECUTE_LIVE_SWAP) {
        onConvertAssetToSol(asset)
    }
}

private fun revealSecretsGated(
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onRevealSecrets: () -> Unit
) {
    // Revealing secrets is gated under its own REVEAL_SECRETS action, so the gate can treat it
    // differently from swaps.
    onRequestAuthGate(SensitiveAction.REVEAL_SECRETS) { onRevealSecrets() }
}

private fun openImportDialog(showImportDialog: androidx.compose.runtime.MutableState<Boolean>) {
    // The flag is only ever set to true here. Closing the import dialog has to reset it elsewhere,
    // or the dialog stays shown.
    showImportDialog.value = true
}

@Composable
private fun SecretsPanel(
    secrets: SolanaWalletSecrets,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    onHideSecrets: () -> Unit
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("ENCRYPTED RECOVERY PHRASE (NEVER SHARE):", color = hudCrimson, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
        Text(secrets.mnemonicPhrase, color = hudTextPrimary, fontSize = 11.sp, fontFamily = hudMonoFont)
        Text("Base58 Private Key:", color = hudCrimson, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
        // With at most two lines and an ellipsis, a long key can appear cut off on screen. The
        // full value is still held in secrets.privateKeyBase58.
        Text(secrets.privateKeyBase58, color = hudTextSecondary, fontSize = 10.sp, fontFamily = hudMonoFont, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only the mnemonic is copied, wrapped in an AnnotatedString for
            // ClipboardManager.setText. The private key has no copy button.
            TextButton(onClick = { clipboard.setText(AnnotatedString(secrets.mnemonicPhrase)) }) { Text("COPY SEED", color = hudBlue, fontSize = 9.sp, fontFamily = hudMonoFont) }
            // HIDE only calls the callback. The panel disappears only if the caller stops
            // composing it.
            TextButton(onClick = onHideSecrets) { Text("HIDE", color = hudTextMuted, fontSize = 9.sp, fontFamily = hudMonoFont) }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════
//  1) SECURITY & VAULT SETTINGS CARD
// ═══════════════════════════════════════════════════════════════════

@Composable
private fun LazyItemScope.SecuritySettingsItem(
    sec: SecurityVaultState,
    onLockNow: () -> Unit,
    showPinSetupDialog: androidx.compose.runtime.MutableState<Boolean>,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenShield: (Boolean) -> Unit
) {
    // The card content receives the settings state and callbacks exactly as given, with no
    // filtering or defaults added here.
    HudGlassCard(
        accentColor = hudMint
    ) {
        SecurityCardContent(
            sec = sec,
            onLockNow = onLockNow,
            showPinSetupDialog = showPinSetupDialog,
            onToggleBiometric = onToggleBiometric,
            onToggleScreenShield = onToggleScreenShield,
            scope = this
        )
    }
}
