/*
 * Builds the treasury and security section of a Compose lazy list. One entry point adds six panels
 * to a LazyListScope, and each panel function gets only the state and callbacks it shows. The
 * caller owns the dialog visibility flags and the copied-address flag as MutableState<Boolean>
 * holders and passes them down, so panels can flip them and the caller's composition reacts. Small
 * private helpers read and write those holders, and walletItem wraps its content in a glowing
 * HudGlassCard.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.SecurityVaultState
import com.lorvador.app.data.model.TreasuryWalletState
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import com.lorvador.app.ui.theme.hudSurface
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudVoidBg
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMonoFont
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudTextPrimary
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.layout.PaddingValues
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.data.model.SolanaWalletSecrets
import com.lorvador.app.ui.theme.hudBlue
import com.lorvador.app.ui.theme.hudTextMuted
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.rounded.EditLocationAlt
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.ui.theme.hudViolet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import com.lorvador.app.ui.components.formatSignedUsd
import com.lorvador.app.ui.theme.HudCrimson
import com.lorvador.app.ui.theme.HudCyan
import com.lorvador.app.ui.theme.HudMint
import com.lorvador.app.ui.theme.HudMonoFont
import com.lorvador.app.ui.theme.HudTextMuted
import com.lorvador.app.ui.theme.HudTextPrimary
import com.lorvador.app.ui.theme.HudTextSecondary
import androidx.compose.material3.LinearProgressIndicator
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.material.icons.filled.Lock
import com.lorvador.app.ui.theme.HudBorder
import com.lorvador.app.ui.theme.HudGold
import com.lorvador.app.ui.theme.HudVoidBg

internal fun ignoreAsset(asset: HeldOnChainAsset) {}

internal fun emptyAction2() {}

internal fun emptyAction3() {}

internal fun emptyAction4() {}

internal fun emptyAction5() {}

/**
 * Reading .value during composition subscribes the reading composable to this holder, so it
 * recomposes when the flag changes.
 */
private fun isReceiveDialogShown(showReceiveDialogState: MutableState<Boolean>): Boolean {
    return showReceiveDialogState.value
}

/**
 * The holder is shared with the caller, so writing its value here is what makes the new flag
 * visible outside this function.
 */
private fun setReceiveDialogShown(showReceiveDialogState: MutableState<Boolean>, shown: Boolean) {
    showReceiveDialogState.value = shown
}

private fun isSendDialogShown(showSendDialogState: MutableState<Boolean>): Boolean {
    return showSendDialogState.value
}

private fun setSendDialogShown(showSendDialogState: MutableState<Boolean>, shown: Boolean) {
    showSendDialogState.value = shown
}

/**
 * The import dialog has its own holder, separate from the send and receive holders, so each
 * dialog's visibility is set independently.
 */
private fun isImportDialogShown(showImportDialogState: MutableState<Boolean>): Boolean {
    return showImportDialogState.value
}

private fun setImportDialogShown(showImportDialogState: MutableState<Boolean>, shown: Boolean) {
    showImportDialogState.value = shown
}

private fun isPinSetupDialogShown(showPinSetupDialogState: MutableState<Boolean>): Boolean {
    return showPinSetupDialogState.value
}

private fun setPinSetupDialogShown(showPinSetupDialogState: MutableState<Boolean>, shown: Boolean) {
    showPinSetupDialogState.value = shown
}

/**
 * The copied flag is kept apart from the dialog flags, so marking the address copied does not open
 * or close any dialog.
 */
private fun isAddressCopied(copiedAddrState: MutableState<Boolean>): Boolean {
    return copiedAddrState.value
}

private fun setAddressCopied(copiedAddrState: MutableState<Boolean>, copied: Boolean) {
    copiedAddrState.value = copied
}

// Adds the wallet, security, firewall, state, update and vault panels to the list.
internal fun buildTreasurySecurityItems(
    wallet: TreasuryWalletState,
    onReclaimEmptyRent: () -> Unit,
    onRefreshBalance: () -> Unit,
    uiState: LorvaDorUiState,
    pubAddr: String,
    clipboard: ClipboardManager,
    copiedAddrState: MutableState<Boolean>,
    showReceiveDialogState: MutableState<Boolean>,
    showSendDialogState: MutableState<Boolean>,
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onSweepAllToSol: () -> Unit,
    onConvertAssetToSol: (HeldOnChainAsset) -> Unit,
    onRevealSecrets: () -> Unit,
    showImportDialogState: MutableState<Boolean>,
    onHideSecrets: () -> Unit,
    sec: SecurityVaultState,
    onLockNow: () -> Unit,
    showPinSetupDialogState: MutableState<Boolean>,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenShield: (Boolean) -> Unit,
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    isInstallingUpdate: Boolean,
    updateProgressPct: Int,
    updateStatusMessage: String?,
    onInstallInternalUpdate: () -> Unit,
    onOpenAiSupport: () -> Unit,
    lazyColumn: LazyListScope
) {
    // These items have no keys, so the list identifies them by position. The order of these six
    // calls is their on-screen order, and reordering them also changes which item a saved scroll
    // position points to.
    lazyColumn.item {
        // Here this is the item lambda's LazyItemScope, passed on as the panel's last argument.
        walletItem(wallet, onReclaimEmptyRent, onRefreshBalance, uiState, pubAddr, clipboard, copiedAddrState, showReceiveDialogState, showSendDialogState, onRequestAuthGate, onSweepAllToSol, onConvertAssetToSol, onRevealSecrets, showImportDialogState, onHideSecrets, this)
    }
    lazyColumn.item {
        SecuritySettingsItem(sec, onLockNow, showPinSetupDialogState, onToggleBiometric, onToggleScreenShield)
    }
    lazyColumn.item {
        // The same uiState reaches the wallet, firewall and state panels.
        FirewallSettingsItem(uiState, onUpdateFirewall, this)
    }
    lazyColumn.treasuryLedgerItem(uiState)
    // Update progress arrives as plain values rather than state holders, so this panel only
    // shows new progress when the caller passes new values.
    lazyColumn.installUpdateItem(isInstallingUpdate, updateProgressPct, updateStatusMessage, onInstallInternalUpdate, onOpenAiSupport)
    lazyColumn.item {
        // sec is also passed to the security panel above, so both panels read the same vault
        // state.
        AuditTrailItem(sec)
    }
}

/**
 * Puts the wallet panel inside a glowing HudGlassCard and passes every argument unchanged to
 * TreasuryWalletCardContent, called on the card content's receiver.
 */
@Composable
internal fun walletItem(wallet: TreasuryWalletState, onReclaimEmptyRent: () -> Unit, onRefreshBalance: () -> Unit, uiState: LorvaDorUiState, pubAddr: String, clipboard: ClipboardManager, copiedAddrState: MutableState<Boolean>, showReceiveDialogState: MutableState<Boolean>, showSendDialogState: MutableState<Boolean>, onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit, onSweepAllToSol: () -> Unit, onConvertAssetToSol: (HeldOnChainAsset) -> Unit, onRevealSecrets: () -> Unit, showImportDialogState: MutableState<Boolean>, onHideSecrets: () -> Unit, itemScope: LazyItemScope) {
    HudGlassCard(glowingBorder = true) {
        TreasuryWalletCardContent(wallet, onReclaimEmptyRent, onRefreshBalance, uiState, pubAddr, clipboard, copiedAddrState, showReceiveDialogState, showSendDialogState, onRequestAuthGate, onSweepAllToSol, onConvertAssetToSol, onRevealSecrets, showImportDialogState, onHideSecrets)
    }
}

/*
 * Shows a dialog for creating the owner PIN, driven by two remembered state values: a visibility
 * flag and the digits typed so far. The dialog is composed only while the flag is true. Its text
 * field accepts digits only, and Save is enabled at exactly six. Saving passes the PIN to
 * onSetOwnerPin and closes the dialog only when that callback returns true.
 */
/**
 * Every action arrives as a callback, so the caller decides what a PIN save, transfer, wallet
 * replacement or settings change does. onSetOwnerPin returns Boolean to let the screen react to
 * success or failure, and onRequestAuthGate runs the given action once the owner is verified.
 */
@Composable
fun TreasurySecurityScreen(
    state: LorvaDorUiState,
    onRefreshBalance: () -> Unit,
    onReclaimEmptyRent: () -> Unit,
    onGenerateFreshWallet: () -> Unit,
    onImportWallet: (String) -> Unit,
    onSendSol: (to: String, amountSol: Double) -> Unit,
    onConvertAssetToSol: (HeldOnChainAsset) -> Unit,
    onSweepAllToSol: () -> Unit,
    onRevealSecrets: () -> Unit,
    onHideSecrets: () -> Unit,
    onSetOwnerPin: (String) -> Boolean,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenShield: (Boolean) -> Unit,
    onLockNow: () -> Unit,
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    isInstallingUpdate: Boolean,
    updateProgressPct: Int,
    updateStatusMessage: String?,
    onInstallInternalUpdate: () -> Unit,
    onOpenAiSupport: () -> Unit
) {
    val wallet = state.walletState
    val sec = state.securityState
    val pubAddr = wallet.info?.publicAddress ?: ""
    val clipboard = LocalClipboardManager.current
    // The panels and dialogs share these holders, as buildTreasurySecurityItems expects.
    val copiedAddr = remember { mutableStateOf(false) }
    val showReceiveDialog = remember { mutableStateOf(false) }
    val showSendDialog = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val destInput = remember { mutableStateOf("") }
    val amountInput = remember { mutableStateOf("") }
    val seedInput = remember { mutableStateOf("") }
    // This flag controls whether the dialog is visible. It is kept with remember, so it survives
    // recomposition but starts as false again whenever this composable re-enters composition.
    val showPinSetupDialog = remember { mutableStateOf(false) }
    // This holds the PIN as it is typed. Neither Cancel nor a successful save clears it, so its
    // digits remain while this composable stays in composition.
    val newPin = remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 92.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        buildTreasurySecurityItems(wallet, onReclaimEmptyRent, onRefreshBalance, state, pubAddr, clipboard, copiedAddr, showReceiveDialog, showSendDialog, onRequestAuthGate, onSweepAllToSol, onConvertAssetToSol, onRevealSecrets, showImportDialog, onHideSecrets, sec, onLockNow, showPinSetupDialog, onToggleBiometric, onToggleScreenShield, onUpdateFirewall, isInstallingUpdate, updateProgressPct, updateStatusMessage, onInstallInternalUpdate, onOpenAiSupport, this)
    }

    if (isReceiveDialogShown(showReceiveDialog)) {
        val qrBmp = remember(pubAddr) { if (pubAddr.isNotBlank()) SolanaTreasuryManager.generateQrBitmap(pubAddr) else null }
        AlertDialog(
            onDismissRequest = { dismissReceiveDialog(showReceiveDialog) },
            title = { Text("RECEIVE SOL", color = hudMint, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont) },
            text = { ReceiveAddressContent(qrBmp, pubAddr) },
            confirmButton = { CopyAddressButton(clipboard, pubAddr) },
            dismissButton = { CloseReceiveDialogButton(showReceiveDialog) },
            containerColor = hudSurface
        )
    }

    if (isSendDialogShown(showSendDialog)) {
        AlertDialog(
            onDismissRequest = { dismissSendDialog(showSendDialog) },
            title = { Text("SEND SOL", color = hudCyan, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont) },
            text = { TreasuryWalletFields(wallet, destInput, amountInput) },
            confirmButton = { SendSolButton(onRequestAuthGate, onSendSol, amountInput, destInput, showSendDialog) },
            dismissButton = { DismissSendDialogButton(showSendDialog) },
            containerColor = hudSurface
        )
    }

    if (isImportDialogShown(showImportDialog)) {
        AlertDialog(
            onDismissRequest = { dismissImportDialog(showImportDialog) },
            title = { Text("IMPORT WALLET", color = hudGold, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont) },
            text = { WalletGenerationSection(onRequestAuthGate, onGenerateFreshWallet, seedInput, showImportDialog) },
            confirmButton = { ImportWalletButton(onRequestAuthGate, onImportWallet, seedInput, showImportDialog) },
            dismissButton = { CancelImportButton(showImportDialog) },
            containerColor = hudSurface
        )
    }

    // Setting the flag to false from any button removes the dialog on the next recomposition.
    if (showPinSetupDialog.value) {
        // onDismissRequest covers a back press or a tap outside the dialog, and it has the same
        // effect as Cancel.
        AlertDialog(
            onDismissRequest = { showPinSetupDialog.value = false },
            title = { Text("Create Owner PIN", color = hudMint.copy(alpha = 0.92f)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This text tells the owner which actions the PIN will guard.
                    Text(
                        "Protects app unlock, SOL transfers, recovery phrase reveal, and Live Mode promotion.",
                        color = hudTextSecondary,
                        fontSize = 12.sp
                    )
                    // An edit is refused whole if it breaks the rule. Typing a seventh digit or
                    // pasting "12a4" leaves the previous value unchanged. Because Save needs
                    // length == 6, only a six-digit string can reach onSetOwnerPin. If that call
                    // returns false, the dialog stays open with the digits still in place, so the
                    // owner can retry.
                    OutlinedTextField(
                        value = newPin.value,
                        // The owner PIN accepts at most six digits
                        onValueChange = {
                            if (it.length <= 6 && it.all(Char::isDigit)) newPin.value = it
                        },
                        label = { Text("New Owner PIN") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("setup_owner_pin_input"),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = hudMint,
                            unfocusedBorderColor = hudBorder,
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (onSetOwnerPin(newPin.value)) showPinSetupDialog.value = false
                    },
                    enabled = newPin.value.length == 6,
                    modifier = Modifier.testTag("confirm_setup_owner_pin"),
                    colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
                ) { Text("Save PIN") }
            },
            dismissButton = { TextButton(onClick = { showPinSetupDialog.value = false }) { Text("Cancel") } },
            containerColor = hudVoidBg,
            textContentColor = Color.White,
            titleContentColor = Color.White
        )
    }

}

/*
 * Lays out a treasury wallet card as a set of children placed straight into the caller's Column,
 * reading everything from one TreasuryWalletState snapshot and the shared UI state. Taps either
 * call the passed-in callbacks or set the caller's MutableState flags to true. None of these are
 * handled here. Three sections appear only when the wallet holds data for them: the held assets
 * panel, the transfer message and the revealed secrets panel. Revealing secrets and the held-asset
 * actions receive the onRequestAuthGate callback, while the other actions are wired directly.
 */
// Body of the treasury wallet card: header, address, send/receive and action buttons,
// held assets, the last transfer message and the revealed secrets panel.
@Composable
internal fun ColumnScope.TreasuryWalletCardContent(
    wallet: TreasuryWalletState,
    onReclaimEmptyRent: () -> Unit,
    onRefreshBalance: () -> Unit,
    uiState: LorvaDorUiState,
    pubAddr: String,
    clipboard: ClipboardManager,
    copiedAddr: MutableState<Boolean>,
    showReceiveDialog: MutableState<Boolean>,
    showSendDialog: MutableState<Boolean>,
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onSweepAllToSol: () -> Unit,
    onConvertAssetToSol: (HeldOnChainAsset) -> Unit,
    onRevealSecrets: () -> Unit,
    showImportDialog: MutableState<Boolean>,
    onHideSecrets: () -> Unit
){
    // Pushes the title group to the left edge and the refresh button to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                Icons.Rounded.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = hudGold
            )
            Column {
                Text(
                    "SOLANA TREASURY WALLET",
                    color = hudGold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = hudMonoFont
                )
                // Shows the key storage backing, or "Encrypted" when wallet.info is null, followed
                // by the RPC endpoint in use. For example, a null info with an endpoint of "E"
                // renders "Encrypted • E".
                Text(
                    "${wallet.info?.keyStorageBacking ?: "Encrypted"} \u2022 ${wallet.rpcEndpointUsed}",
                    color = hudTextSecondary,
                    fontSize = 10.sp
                )
            }
        }
        // The refresh tap only calls onRefreshBalance. The icon receives the whole wallet, so its
        // look can follow the wallet's state.
        IconButton(onClick = onRefreshBalance) {
            RefreshBalanceIcon(wallet)
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = hudVoidBg.copy(alpha = 0.8f),
        border = BorderStroke(1.dp, hudGold.copy(alpha = 0.5f))
    ) {
        // Passes clipboard and copiedAddr along, so the address row can copy pubAddr and record
        // that it was copied in state the caller owns.
        WalletBalanceColumn(wallet, uiState, pubAddr, clipboard, copiedAddr)
    }
    // Both buttons have weight 1f, so each takes half the row's width whatever its label length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only sets showReceiveDialog to true. No code here sets it back, so its owner has to
        // clear it.
        Button(
            onClick = { showReceiveDialog.value = true },
            modifier = Modifier.weight(1f).height(44.dp).testTag("wallet_receive_sol_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
        ) {
            Text("RECEIVE SOL")
        }
        // Like the receive button, this only raises showSendDialog and leaves clearing it to the
        // owner of the state.
        Button(
            onClick = { showSendDialog.value = true },
            modifier = Modifier.weight(1f).height(44.dp).testTag("wallet_send_sol_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White)
        ) {
            Text("SEND SOL")
        }
    }
    // Disabled while wallet.isSwappingOnChain is true, so a rent reclaim cannot be started while
    // an on-chain swap is in progress.
    OutlinedButton(
        onClick = onReclaimEmptyRent,
        modifier = Modifier.fillMaxWidth(),
        enabled = !wallet.isSwappingOnChain,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, hudMint.copy(alpha = 0.7f))
    ) {
        Text("RECLAIM EMPTY RENT")
    }
    // With an empty heldAssets list the whole panel is left out, including its border.
    if (wallet.heldAssets.isNotEmpty()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = hudVoidBg,
            border = BorderStroke(1.dp, hudMint.copy(alpha = 0.5f))
        ) {
            // Gets the auth gate callback together with the sweep and per-asset convert callbacks.
            // Convert takes the HeldOnChainAsset to convert.
            HeldPositionsContent(wallet, onRequestAuthGate, onSweepAllToSol, onConvertAssetToSol)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = { revealSecretsGated(onRequestAuthGate, onRevealSecrets) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, hudGold)
        ) {
            Text("REVEAL SECRETS")
        }
        OutlinedButton(
            onClick = { showImportDialog.value = true },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, hudBorder)
        ) {
            Text("IMPORT WALLET")
        }
    }
    // isNullOrBlank skips null, empty and whitespace-only messages, so an empty line is never
    // drawn.
    if (!wallet.lastTransferMessage.isNullOrBlank()) {
        Text(
            wallet.lastTransferMessage,
            color = if (wallet.lastTransferSignature != null) hudMint else hudGold,
            fontSize = 11.sp,
            fontFamily = hudMonoFont
        )
    }
    // Draws the crimson panel only while revealedSecrets is non-null. The panel's onHideSecrets
    // callback is how it gets dismissed, and clipboard lets the secrets be copied.
    wallet.revealedSecrets?.let { revealedSecrets ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = hudCrimson.copy(alpha = 0.14f),
            border = BorderStroke(1.dp, hudCrimson)
        ) {
            SecretsPanel(revealedSecrets, clipboard, onHideSecrets)
        }
    }
}

/*
 * Builds two Compose pieces of a treasury wallet card: a refresh indicator and a balance column.
 * Both read a TreasuryWalletState, and the column also reads LorvaDorUiState for the execution
 * mode and the live or paper metrics. The "copied" flag is a MutableState owned by the caller, so
 * its value lasts across recompositions of this column, and this code only ever sets it to true.
 */
// Spinner while the wallet balance is refreshing, otherwise the refresh icon.
@Composable
private fun RefreshBalanceIcon(wallet: TreasuryWalletState) {
    if (wallet.isRefreshing) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = hudGold,
            strokeWidth = 2.dp
        )
    } else {
        // Only the icon branch carries a content description for accessibility; the spinner branch
        // has none.
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Refresh balance",
            tint = hudGold
        )
    }
}

// Wallet balance readout; tapping the address row copies the public address.
@Composable
private fun WalletBalanceColumn(
    wallet: TreasuryWalletState,
    uiState: LorvaDorUiState,
    pubAddr: String,
    clipboard: ClipboardManager,
    copiedAddr: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A null on-chain balance shows as 0.0000 SOL. Locale.US keeps the decimal separator a dot
        // on any device, so 1.23456 renders as "1.2346 SOL".
        Text(
            text = "${String.format(Locale.US, "%.4f", wallet.onChainBalanceSol ?: 0.0)} SOL",
            color = hudTextPrimary,
            fontFamily = hudMonoFont,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 22.sp
        )
        // Only LIVE_AUTONOMOUS shows verified on-chain earnings; every other mode shows the paper
        // simulation balance. Both start with the same USD balance and SOL price text.
        val usdText = if (uiState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) {
            "${formatUsd(wallet.onChainBalanceUsd)} USD (1 SOL = ${formatUsd(wallet.solPriceUsd)}) • Live Vault Earned: +${String.format(Locale.US, "%.4f", uiState.liveVaultMetrics.verifiedOnChainEarnedSol)} SOL"
        } else {
            "${formatUsd(wallet.onChainBalanceUsd)} USD (1 SOL = ${formatUsd(wallet.solPriceUsd)}) • Paper Sim: ${formatUsd(uiState.paperMetrics.currentPaperBalanceUsd)}"
        }
        Text(
            text = usdText,
            color = hudMint,
            fontFamily = hudMonoFont,
            fontSize = 11.sp
        )
        // The price is clamped to at least 1.0 so the division never uses zero or a negative
        // price. At 150.0 USD the target is 15 / 150 = 0.1000 SOL, and a price of 0.0 gives
        // 15.0000 SOL.
        val targetSol = 15.0 / wallet.solPriceUsd.coerceAtLeast(1.0)
        // The backslash escapes the dollar sign so Kotlin does not read it as a string template.
        Text(
            text = "\$15.00 Live Funding Target ≈ %.4f SOL • Tap RECEIVE SOL to transfer into this wallet.".format(Locale.US, targetSol),
            color = hudTextSecondary,
            fontSize = 10.sp
        )

        // With a blank address the whole copy row and its spacer are left out.
        if (pubAddr.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Copying to the clipboard happens before the flag is set, so "COPIED"
                        // appears only after setText has been called.
                        clipboard.setText(AnnotatedString(pubAddr))
                        copiedAddr.value = true
                    }
            ) {
                // weight(1f) gives the address whatever width the label does not need. A long
                // address is cut to one line with an ellipsis and never pushes the label out of
                // view.
                Text(
                    text = pubAddr,
                    color = hudCyan,
                    fontFamily = hudMonoFont,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Reading copiedAddr.value here makes the label and its colour recompose when the
                // flag changes.
                Text(
                    text = if (copiedAddr.value) "COPIED" else "COPY",
                    color = if (copiedAddr.value) hudMint else hudCyan,
                    fontFamily = hudMonoFont,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp
                )
            }
        }
    }
}

/*
 * Lists the treasury's held token positions and routes every sell action through a caller-supplied
 * authorization gate before the real conversion callback runs. A tap builds a label and a lambda
 * and passes both to onRequestAuthGate, and the sweep or per-asset callback runs only if the gate
 * invokes that lambda. All displayed state comes from the wallet argument, so the list and button
 * states follow whatever wallet value the caller recomposes with.
 */
// Column of held SPL positions, each with its amount and its convert button, plus the
// sweep-all action.
@Composable
internal fun HeldPositionsContent(
    wallet: TreasuryWalletState,
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onSweepAllToSol: () -> Unit,
    onConvertAssetToSol: (HeldOnChainAsset) -> Unit,
) {
    // Padding of 10dp surrounds everything, and 6dp separates the header from each asset row and
    // the rows from one another.
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header row with the sweep-all action.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count comes from heldAssets.size, so an empty list shows "(0)" with no rows
            // beneath it, while the sweep action stays visible.
            Text(
                text = "HELD SPL POSITIONS (${wallet.heldAssets.size})",
                color = hudMint,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = hudMonoFont,
            )
            Text(
                text = "SWEEP ALL -> SOL",
                modifier = Modifier.clickable {
                    // The sweep is never called directly here; it is wrapped in a lambda that the
                    // gate receives together with this label, so nothing happens unless the gate
                    // calls it back.
                    sweepAllToSolGated(onRequestAuthGate, onSweepAllToSol)
                },
                color = hudCyan,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = hudMonoFont,
            )
        }
        // One row per held position with its per-asset convert button.
        wallet.heldAssets.forEach { asset ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the amount column the width left over, keeping the SELL button
                // at its natural size at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    // Locale.US keeps a dot as the decimal separator on any device, and %.4f
                    // rounds, so an amount of 0.123456 shows as "0.1235" followed by the symbol.
                    Text(
                        text = "${String.format(Locale.US, "%.4f", asset.uiAmount)} ${asset.symbol}",
                        color = hudTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = hudMonoFont,
                    )
                    // When the estimate is zero or negative, only the amount line appears.
                    if (asset.estimatedUsd > 0.0) {
                        Text(
                            text = "≈ ${formatUsd(asset.estimatedUsd)}",
                            color = hudTextSecondary,
                            fontSize = 10.sp,
                            fontFamily = hudMonoFont,
                        )
                    }
                }
                // The enabled flag is read from the wallet on each recomposition, so no new
                // per-asset sell can start while isSwappingOnChain is true.
                OutlinedButton(
                    onClick = {
                        // Each row's lambda captures that row's asset, so the gate converts
                        // exactly the position that was tapped.
                        convertAssetGated(onRequestAuthGate, onConvertAssetToSol, asset)
                    },
                    enabled = !wallet.isSwappingOnChain,
                    border = BorderStroke(1.dp, hudCyan),
                    contentPadding = PaddingValues(
                        horizontal = 10.dp,
                        vertical = 4.dp,
                    ),
                ) {
                    Text(
                        "SELL",
                        color = hudCyan,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = hudMonoFont,
                    )
                }
            }
        }
    }
}

/*
 * Routes value-moving and secret-revealing actions of a treasury security screen through an
 * auth-gate callback, and draws the panel that shows wallet secrets and the security settings
 * card. Each gated wrapper pairs a SensitiveAction with the real action and hands both to
 * onRequestAuthGate, so the caller decides whether the action runs. SecretsPanel keeps no state of
 * its own: it shows the given SolanaWalletSecrets and reports HIDE through a callback.
 * SecuritySettingsItem wraps SecurityCardContent in a mint-accented HudGlassCard and passes the
 * toggle and dialog state through unchanged.
 */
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

private fun openImportDialog(showImportDialog: MutableState<Boolean>) {
    // The flag is only ever set to true here. Closing the import dialog has to reset it elsewhere,
    // or the dialog stays shown.
    showImportDialog.value = true
}

@Composable
private fun SecretsPanel(
    secrets: SolanaWalletSecrets,
    clipboard: ClipboardManager,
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
//  SECURITY & VAULT SETTINGS CARD
// ═══════════════════════════════════════════════════════════════════

@Composable
private fun LazyItemScope.SecuritySettingsItem(
    sec: SecurityVaultState,
    onLockNow: () -> Unit,
    showPinSetupDialog: MutableState<Boolean>,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenShield: (Boolean) -> Unit
) {
    // The card content receives the settings state and callbacks exactly as given, with no
    // filtering or defaults added here.
    HudGlassCard(
        accentColor = hudMint
    ) {
        VaultSecurityCardContent(
            sec = sec,
            onLockNow = onLockNow,
            showPinSetupDialog = showPinSetupDialog,
            onToggleBiometric = onToggleBiometric,
            onToggleScreenShield = onToggleScreenShield
        )
    }
}

/*
 * Renders the vault security card body as stateless Compose UI: every shown value comes from one
 * SecurityVaultState snapshot, and every user action goes back through callbacks, so the caller
 * owns all state changes. VaultSecurityCardContent places a header row, a PIN setup button and two
 * toggle rows inside the caller's Column. It hands the button's inner content to
 * SetPinButtonContent and the lock button's label to LockNowLabel. The only state written here is
 * the caller's showPinSetupDialog flag, which the setup button sets to true; reading or clearing
 * it is left to the caller.
 */
/**
 * Content of the security vault card: PIN vault status, lock-now and PIN setup buttons,
 * and the biometric unlock and FLAG_SECURE screen-capture shield toggles.
 */
@Composable
fun ColumnScope.VaultSecurityCardContent(
    sec: SecurityVaultState,
    onLockNow: () -> Unit,
    showPinSetupDialog: MutableState<Boolean>,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenShield: (Boolean) -> Unit,
) {
    // SpaceBetween pushes the title block to the start and the lock button, when present, to the
    // end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Security, null, modifier = Modifier.size(20.dp), tint = hudMint)
            Column {
                Text(
                    "STRICT OWNER SECURITY VAULT",
                    color = hudMint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = hudMonoFont
                )
                // The subtitle depends only on isPinConfigured. The same flag also decides whether
                // the lock button appears and which label the setup button shows, so all three
                // change together.
                Text(
                    if (sec.isPinConfigured) "PBKDF2-SHA256 PIN Armed • Hardware Shield Active" else "Set a 6-digit Owner PIN to arm vault lock",
                    color = hudTextSecondary,
                    fontSize = 10.sp
                )
            }
        }
        // Until a PIN is configured, the header holds only the title block and offers no way to
        // call onLockNow.
        if (sec.isPinConfigured) {
            OutlinedButton(
                modifier = Modifier.testTag("vault_lock_now_button"),
                onClick = onLockNow,
                border = BorderStroke(1.dp, hudCrimson),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                LockNowLabel()
            }
        }
    }

    Button(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("vault_set_pin_button"),
        onClick = remember { { showPinSetupDialog.value = true } },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
    ) {
        // The button is always present. Only its label tells the user whether they are creating a
        // PIN or reconfiguring one.
        SetPinButtonContent(sec)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text block the width left after the Switch, so long descriptions
        // wrap instead of crowding the Switch out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                "Hardware Biometric Unlock",
                color = hudTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Allow fingerprint/face unlock for transfers & vault access",
                color = hudTextMuted,
                fontSize = 10.sp
            )
        }
        // The switch is controlled: checked mirrors sec.biometricEnabled, and a tap only reports
        // the requested value to onToggleBiometric. The switch visibly changes only after the
        // caller updates state and a new sec arrives.
        Switch(
            checked = sec.biometricEnabled,
            onCheckedChange = onToggleBiometric,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = hudMint
            )
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "Anti-Screenshot Shield (FLAG_SECURE)",
                color = hudTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Blocks screenshots & screen recording of keys & treasury",
                color = hudTextMuted,
                fontSize = 10.sp
            )
        }
        // This follows the same controlled pattern as the biometric switch but uses a cyan track.
        // It reads and reports only screenCaptureShieldEnabled.
        Switch(
            checked = sec.screenCaptureShieldEnabled,
            onCheckedChange = onToggleScreenShield,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = hudCyan
            )
        )
    }
}

/**
 * It is declared on RowScope so it fits a Row-based slot such as Button content, which lays out
 * the icon, spacer and text side by side. The bold label depends on isPinConfigured, and a fixed
 * suffix follows it.
 */
@Composable
fun RowScope.SetPinButtonContent(sec: SecurityVaultState) {  Icon(
    Icons.Rounded.EditLocationAlt,
    null,
    modifier = Modifier.size(
        16.dp
    )
)
    Spacer(Modifier.width(4.dp))
    Text(
        text = buildAnnotatedString {
            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                append(
                    if (sec.isPinConfigured) "Reconfigure Secure PIN Vault" else "Create Secure PIN Vault"
                )
            }
            // The 11.sp size equals the Text's own fontSize, so only the normal weight sets the
            // suffix apart from the bold label before it.
            withStyle(SpanStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal))
            {
                append(" (PREMIUM FEATURE 🔒)")
            }
        },
        fontSize = 11.sp,
        color = Color.White
    )
}

/**
 * This is a plain label with no click handling; the enclosing OutlinedButton receives the tap. Its
 * crimson color matches that button's border.
 */
@Composable
fun LockNowLabel() {
    Text(
        "Lock Now",
        color = hudCrimson,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/*
 * Builds parts of the treasury security screen as plain functions that are handed their state and
 * scope receivers. The PIN pieces read SecurityVaultState and hold the dialog flag as a
 * MutableState, while the firewall card reads LorvaDorUiState and receives a
 * VetoFirewallConfig callback.
 */
// Opens the PIN setup dialog.
internal fun openPinSetupDialog(
    showPinSetupDialog: MutableState<Boolean>
) {
    // The MutableState holder itself is passed, not its current value, so the callee gets the
    // state object along with true.
    setPinSetupDialogShown(showPinSetupDialog, true)
}

// Label of the owner PIN button; the wording depends on whether a PIN is already set.
@Composable
internal fun OwnerPinButtonLabel(
    sec: SecurityVaultState,
    buttonScope: RowScope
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
internal fun FirewallSettingsItem(
    uiState: LorvaDorUiState,
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    itemScope: LazyItemScope
) {
    // Read on each composition, so a new uiState with a changed firewallConfig recomposes this
    // card with it.
    val fw = uiState.firewallConfig
    HudGlassCard(accentColor = hudViolet) {
        // The card's content receiver goes on as this, together with the config and the update
        // callback.
        VetoRulesContent(fw, onUpdateFirewall)
    }
}

/*
 * Renders the veto and capital preservation controls from one VetoFirewallConfig, with no state of
 * its own. Each slider or switch reads its value straight from fw and, on every change, passes the
 * callback, the current config and the new value to its own change helper. A control therefore
 * only moves once the caller recomposes this block with an updated config; otherwise it snaps back
 * to the old value.
 */
/*
 * Veto and capital preservation rules block of the treasury security card:
 * two sliders and two toggles, each wired to the firewall config.
 */
@Composable
private fun VetoRulesContent(
    fw: VetoFirewallConfig,
    onUpdateFirewall: (VetoFirewallConfig) -> Unit
) {
    Text(text = "APEX-01 VETO & CAPITAL PRESERVATION RULES", color = hudViolet, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)

    // Upfront Cost Cap
    Text(text = "Max Upfront Cost Per Task: ${formatUsd(fw.maxSingleTaskCostUsd)} (Blocks expensive traps)", color = hudTextPrimary, fontSize = 11.sp, fontFamily = hudMonoFont)
    // Range is 0 to 25 on a Float, while the label above formats the same field as USD.
    // onValueChange fires on every drag step, so one drag can send many updates through
    // maxCostChanged.
    Slider(
        value = fw.maxSingleTaskCostUsd.toFloat(),
        onValueChange = { value -> maxCostChanged(onUpdateFirewall, fw, value) },
        valueRange = 0f..25f,
        colors = SliderDefaults.colors(thumbColor = hudViolet, activeTrackColor = hudViolet)
    )

    // Preservation Floor
    Text(text = "Capital Preservation Floor: ${fw.capitalPreservationFloorPct.toInt()}% of Startup Protected", color = hudTextPrimary, fontSize = 11.sp, fontFamily = hudMonoFont)
    // The range 50 to 95 bounds the floor. The label above uses toInt, which truncates, so 72.9
    // shows as 72%.
    Slider(
        value = fw.capitalPreservationFloorPct.toFloat(),
        onValueChange = { value -> preservationFloorChanged(onUpdateFirewall, fw, value) },
        valueRange = 50f..95f,
        colors = SliderDefaults.colors(thumbColor = hudMint, activeTrackColor = hudMint)
    )

    // Auto-Convert toggle
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take all width not used by the Switch, so long
        // descriptions wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Auto-Convert Live Earnings -> SOL Wallet", color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(text = "Converts all Live Vault payouts to SOL & routes to your Treasury address", color = hudTextMuted, fontSize = 10.sp)
        }
        // The switch shows the config flag and passes the requested state to autoConvertChanged;
        // it does not flip itself.
        Switch(
            checked = fw.autoConvertEarningsToSol,
            onCheckedChange = { checked -> autoConvertChanged(onUpdateFirewall, fw, checked) },
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = hudGold)
        )
    }

    // Auto-Recruit toggle
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Same layout as the auto-convert row, so both switches line up at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Head Agent Auto-Recruit Free Workers", color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The fleet limit is read from fw on each recomposition, so this text follows config
            // changes.
            Text(text = "Automatically recruits free specialists up to ${fw.maxFleetSize} agents", color = hudTextMuted, fontSize = 10.sp)
        }
        // As with auto-convert, the checked state comes only from fw.autoRecruitEnabled.
        Switch(
            checked = fw.autoRecruitEnabled,
            onCheckedChange = { checked -> autoRecruitChanged(onUpdateFirewall, fw, checked) },
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = hudViolet)
        )
    }
}

/*
 * Builds parts of the treasury and security screen. Small handlers turn a slider or toggle value
 * into a new VetoFirewallConfig and pass it to the caller's callback. Two LazyListScope extensions
 * each add one card to a lazy list. The ledger card reads transactions from LorvaDorUiState,
 * and the update card only forwards its state and callbacks to UpdatesAndAiSupportContent.
 */
// Firewall value handlers: each replaces a single field of the current config.
internal fun maxCostChanged(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Float
) {
    // The Float from the control is widened to Double, and copy keeps every other field of fw, so
    // fw must be the current config or fields changed since it was read are not kept.
    onUpdateFirewall(fw.copy(maxSingleTaskCostUsd = value.toDouble()))
}

internal fun preservationFloorChanged(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Float
) {
    // The value is passed on as given, with no scaling or clamping here: 0.5f becomes 0.5.
    onUpdateFirewall(fw.copy(capitalPreservationFloorPct = value.toDouble()))
}

internal fun autoConvertChanged(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Boolean
) {
    onUpdateFirewall(fw.copy(autoConvertEarningsToSol = value))
}

internal fun autoRecruitChanged(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Boolean
) {
    onUpdateFirewall(fw.copy(autoRecruitEnabled = value))
}

fun LazyListScope.treasuryLedgerItem(
    uiState: LorvaDorUiState
) {

    // The whole card is one lazy item, so it is composed and recycled as a unit however many rows
    // it holds.
    item {
        HudGlassCard(accentColor = HudCyan) {
            // The header count is the full list size, so it can exceed the rows shown: 20
            // transactions show 20 here but only 8 rows.
            Text(
                text = "TREASURY LEDGER (${uiState.transactions.size})",
                color = HudCyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = HudMonoFont
            )

            // With no transactions, a hint replaces the rows, so the card is never blank.
            if (uiState.transactions.isEmpty()) {
                Text(
                    text = "Run a Paper Sim step or send/receive SOL to record ledger entries.",
                    color = HudTextSecondary,
                    fontSize = 11.sp
                )
            } else {
                // Only the 8 most recent entries are listed.
                uiState.transactions.take(8).forEach { tx ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Weight 1f gives the title column the leftover width, so a long title
                        // ellipsizes instead of pushing the amount off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = tx.title,
                                color = HudTextPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = "${tx.mode.badge} • ${tx.type}",
                                color = HudTextMuted,
                                fontSize = 9.sp,
                                fontFamily = HudMonoFont
                            )
                        }
                        // Zero counts as a gain, so 0.0 is drawn in mint and -12.5 in crimson.
                        Text(
                            text = formatSignedUsd(tx.amountUsd),
                            color = if (tx.amountUsd >= 0) HudMint else HudCrimson,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = HudMonoFont
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds no state of its own, so progress and status must come from the caller on each
 * recomposition.
 */
fun LazyListScope.installUpdateItem(
    isInstallingUpdate: Boolean,
    updateProgressPct: Int,
    updateStatusMessage: String?,
    onInstallInternalUpdate: () -> Unit,
    onOpenAiSupport: () -> Unit
) {

    item {
        HudGlassCard(accentColor = HudMint) {
            // The arguments are positional, so their order must match the parameter list of
            // UpdatesAndAiSupportContent.
            UpdatesAndAiSupportContent(
                isInstallingUpdate,
                updateProgressPct,
                updateStatusMessage,
                onInstallInternalUpdate,
                onOpenAiSupport
            )
        }
    }
}

/*
 * Builds parts of a security screen in Compose: a column block for in-app updates and the AI
 * assistant, a lazy-list card that wraps the security audit trail, and a helper that closes the
 * receive dialog. The composables keep no state of their own. They draw only what the caller
 * passes in and report taps through callbacks. Whoever owns the update flags and the dialog's
 * MutableState must change them for the screen to recompose.
 */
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
    HudGlassCard(accentColor = hudBorder) {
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

/*
 * Composables that render the receive-address view and dialog actions. Dialog visibility and the
 * destination and amount inputs live in MutableState objects that the caller owns and passes in.
 * These functions only read or write `.value`, and Compose recomposes whatever observes that
 * state.
 */
// Parts of the treasury security screen: the receive-address card with its QR image,
// the copy-address button, the close actions of the receive and send dialogs, and the getters and setters
// of the destination and amount inputs.

@Composable
fun ReceiveAddressContent(qrBmp: Bitmap?, pubAddr: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When no QR bitmap is available, the whole white QR surface is skipped, but the address
        // text and hint still render.
        qrBmp?.let {
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
                // Padding is applied after size, so the image keeps a 210dp outer box and the
                // bitmap draws in the inner 190dp (210 − 2×10).
                Image(it.asImageBitmap(), "Solana Receive QR", Modifier.size(210.dp).padding(10.dp))
            }
        }
        // The full address is shown unshortened in the monospace font, matching what the copy
        // button puts on the clipboard.
        Text(pubAddr, color = hudCyan, fontSize = 11.sp, fontFamily = hudMonoFont)
        Text(
            "Send Solana (SOL) on Mainnet-Beta to fund live operations or sweep profits here.",
            color = hudTextSecondary, fontSize = 11.sp
        )
    }
}

@Composable
fun CopyAddressButton(clipboard: ClipboardManager, pubAddr: String) {
    Button(
        onClick = { clipboard.setText(AnnotatedString(pubAddr)) },
        colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
    ) { Text("COPY", fontWeight = FontWeight.Bold, color = Color.White) }
}

@Composable
fun CloseReceiveDialogButton(showReceiveDialog: MutableState<Boolean>) {
    // Setting the shared flag to false makes the caller's dialog condition fail on the next
    // recomposition, which dismisses the dialog.
    TextButton(onClick = { showReceiveDialog.value = false }) {
        Text("CLOSE", color = hudTextSecondary, fontWeight = FontWeight.Bold)
    }
}

/**
 * These accessors pass values straight through, with no trimming, parsing or validation of the
 * destination or amount text.
 */
private fun getDestInput(destInput: MutableState<String>): String = destInput.value

private fun setDestInput(destInput: MutableState<String>, value: String) {
    destInput.value = value
}

private fun getAmountInput(amountInput: MutableState<String>): String = amountInput.value

private fun setAmountInput(amountInput: MutableState<String>, value: String) {
    amountInput.value = value
}

/**
 * This is a plain function rather than a composable, so any click handler or non-composable code
 * can call it to hide the send dialog.
 */
fun dismissSendDialog(showSendDialog: MutableState<Boolean>) {
    showSendDialog.value = false
}

/*
 * Three composables build the wallet import dialog, sharing the caller-owned seedInput and
 * showImportDialog state. Typed text goes straight into seedInput, which the import button later
 * reads. Both the generate and import actions first hide the dialog, then call onRequestAuthGate
 * with SensitiveAction.EXPORT_BACKUP, passing the real wallet action as a callback instead of
 * running it directly. Cancel only hides the dialog.
 */
@Composable
private fun WalletGenerationSection(
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onGenerateFreshWallet: () -> Unit,
    seedInput: MutableState<String>,
    showImportDialog: MutableState<Boolean>
) {
    // Import / generate fresh encrypted key
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = "Paste a 12/24-word BIP-39 phrase or Base58 Solana private key, or generate a fresh encrypted wallet.",
            color = HudTextSecondary,
            fontSize = 12.sp
        )
        // Every keystroke is written to the shared seedInput, so ImportWalletButton sees the
        // current text without any state of its own.
        OutlinedTextField(
            value = seedInput.value,
            onValueChange = { seedInput.value = it },
            label = { Text("Recovery phrase / Solana private key") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = HudGold,
                unfocusedBorderColor = HudBorder,
                focusedContainerColor = HudVoidBg,
                unfocusedContainerColor = HudVoidBg
            )
        )
        // The dialog is hidden before the gate is requested. onGenerateFreshWallet is wrapped in a
        // lambda, so it runs only if and when onRequestAuthGate invokes it. The pasted text in
        // seedInput is not read here.
        OutlinedButton(
            onClick = {
                showImportDialog.value = false
                onRequestAuthGate(SensitiveAction.EXPORT_BACKUP) {
                    onGenerateFreshWallet()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, HudCrimson)
        ) {
            // The content description is null, so only the button label names the action for
            // accessibility.
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Generate Encrypted Wallet")
        }
    }
}

@Composable
private fun ImportWalletButton(
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onImportWallet: (String) -> Unit,
    seedInput: MutableState<String>,
    showImportDialog: MutableState<Boolean>
) {
    Button(
        onClick = {
            val raw = seedInput.value
            showImportDialog.value = false
            // Importing also goes through the auth gate before the wallet is replaced.
            onRequestAuthGate(SensitiveAction.EXPORT_BACKUP) {
                onImportWallet(raw)
            }
        },
        enabled = seedInput.value.isNotBlank(),
        colors = ButtonDefaults.buttonColors(containerColor = HudGold, contentColor = Color.White)
    ) { Text("Encrypt & Import") }
}

@Composable
private fun CancelImportButton(showImportDialog: MutableState<Boolean>) {
    // seedInput is left unchanged here, so any pasted text stays in the shared state after
    // cancelling.
    TextButton(onClick = { showImportDialog.value = false }) {
        Text("Cancel", color = HudTextSecondary)
    }
}

/*
 * Compose pieces for a send-SOL dialog over caller-owned MutableState. The destination and amount
 * fields read and write that state, SEND snapshots both values and closes the dialog, and then it
 * passes the send to the auth gate as a callback. CANCEL only closes the dialog, and the helpers
 * at the end wrap the seed input and import-dialog state the same way.
 */
@Composable
private fun TreasuryWalletFields(
    wallet: TreasuryWalletState,
    destInput: MutableState<String>,
    amountInput: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The balance is formatted to four decimals with Locale.US so the separator is always a
        // dot. A null balance shows as 0.0000, and the rent-shield figure is fixed label text.
        Text(
            "Available: ${String.format(Locale.US, "%.4f", wallet.onChainBalanceSol ?: 0.0)} SOL (0.002 SOL rent shield kept).",
            color = hudGold,
            fontSize = 11.sp,
            fontFamily = hudMonoFont,
        )
        OutlinedTextField(
            value = getDestInput(destInput),
            onValueChange = { s -> setDestInput(destInput, s) },
            label = { Text("Destination wallet address") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = hudVoidBg,
                unfocusedContainerColor = hudVoidBg,
                focusedBorderColor = hudCyan,
                unfocusedBorderColor = hudBorder,
            ),
        )
        // KeyboardType.Decimal only picks the keyboard and does not filter what is typed, so the
        // amount is checked only when SEND parses it.
        OutlinedTextField(
            value = getAmountInput(amountInput),
            onValueChange = { s -> setAmountInput(amountInput, s) },
            label = { Text("Amount (SOL)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = hudVoidBg,
                unfocusedContainerColor = hudVoidBg,
                focusedBorderColor = hudCyan,
                unfocusedBorderColor = hudBorder,
            ),
        )
    }
}

@Composable
private fun SendSolButton(
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onSendSol: (to: String, amountSol: Double) -> Unit,
    amountInput: MutableState<String>,
    destInput: MutableState<String>,
    showSendDialog: MutableState<Boolean>,
) {
    // Both inputs are read before the dialog state is cleared. The gate callback therefore sends
    // the values seen at click time.
    Button(
        onClick = {
            val amt = getAmountInput(amountInput).trim().toDoubleOrNull() ?: 0.0
            val dest = getDestInput(destInput).trim()
            setSendDialogShown(showSendDialog, false)
            onRequestAuthGate(SensitiveAction.SEND_SOL) {
                // onSendSol runs only if onRequestAuthGate invokes this lambda. If the gate never
                // calls it, no send happens, but the dialog stays closed.
                onSendSol(dest, amt)
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White),
    ) { Text("SEND") }
}

@Composable
private fun DismissSendDialogButton(showSendDialog: MutableState<Boolean>) {
    // Cancelling clears only the dialog flag, so typed text stays in the caller's state.
    TextButton(onClick = { setSendDialogShown(showSendDialog, false) }) { Text("CANCEL") }
}

/**
 * These accessors read or set the caller-held state directly, so any change shows up on the next
 * recomposition of readers.
 */
private fun readSeedInput(seedInput: MutableState<String>): String = seedInput.value
private fun writeSeedInput(seedInput: MutableState<String>, value: String) { seedInput.value = value }
private fun dismissImportDialog(showImportDialog: MutableState<Boolean>) { setImportDialogShown(showImportDialog, false) }
