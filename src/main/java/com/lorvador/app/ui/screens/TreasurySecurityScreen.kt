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
    onRequestAuthGate: (Any?, Any?) -> Unit,
    onSweepAllToSol: () -> Unit,
    onConvertAssetToSol: (Any?) -> Unit,
    onRevealSecrets: () -> Unit,
    showImportDialogState: MutableState<Boolean>,
    onHideSecrets: () -> Unit,
    sec: SecurityVaultState,
    onLockNow: () -> Unit,
    showPinSetupDialogState: MutableState<Boolean>,
    onToggleBiometric: (Any?) -> Unit,
    onToggleScreenShield: (Any?) -> Unit,
    onUpdateFirewall: (Any?) -> Unit,
    isInstallingUpdate: Boolean,
    updateProgressPct: Int,
    updateStatusMessage: String,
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
        securityItem(sec, onLockNow, showPinSetupDialogState, onToggleBiometric, onToggleScreenShield, this)
    }
    lazyColumn.item {
        // The same uiState reaches the wallet, firewall and state panels.
        firewallItem(uiState, onUpdateFirewall, this)
    }
    lazyColumn.item {
        uiStateItem(uiState, this)
    }
    lazyColumn.item {
        // Update progress arrives as plain values rather than state holders, so this panel only
        // shows new progress when the caller passes new values.
        updateItem(isInstallingUpdate, updateProgressPct, updateStatusMessage, onInstallInternalUpdate, onOpenAiSupport, this)
    }
    lazyColumn.item {
        // sec is also passed to the security panel above, so both panels read the same vault
        // state.
        vaultItem(sec, this)
    }
}

/**
 * Puts the wallet panel inside a glowing HudGlassCard and passes every argument unchanged to
 * walletCardContent, adding the card content's receiver as the final argument.
 */
@Composable
internal fun walletItem(wallet: TreasuryWalletState, onReclaimEmptyRent: () -> Unit, onRefreshBalance: () -> Unit, uiState: LorvaDorUiState, pubAddr: String, clipboard: ClipboardManager, copiedAddrState: MutableState<Boolean>, showReceiveDialogState: MutableState<Boolean>, showSendDialogState: MutableState<Boolean>, onRequestAuthGate: (Any?, Any?) -> Unit, onSweepAllToSol: () -> Unit, onConvertAssetToSol: (Any?) -> Unit, onRevealSecrets: () -> Unit, showImportDialogState: MutableState<Boolean>, onHideSecrets: () -> Unit, itemScope: LazyItemScope) {
    HudGlassCard(glow = true) {
        walletCardContent(wallet, onReclaimEmptyRent, onRefreshBalance, uiState, pubAddr, clipboard, copiedAddrState, showReceiveDialogState, showSendDialogState, onRequestAuthGate, onSweepAllToSol, onConvertAssetToSol, onRevealSecrets, showImportDialogState, onHideSecrets, this)
    }
}
