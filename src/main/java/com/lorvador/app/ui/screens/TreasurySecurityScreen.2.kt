/*
 * Lays out a treasury wallet card as a set of children placed straight into the caller's Column,
 * reading everything from one TreasuryWalletState snapshot and the shared UI state. Taps either
 * call the passed-in callbacks or set the caller's MutableState flags to true. None of these are
 * handled here. Three sections appear only when the wallet holds data for them: the held assets
 * panel, the transfer message and the revealed secrets panel. Revealing secrets and the held-asset
 * actions receive the onRequestAuthGate callback, while the other actions are wired directly.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.TreasuryWalletState
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudVoidBg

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
    onRequestAuthGate: (String, () -> Unit) -> Unit,
    onSweepAllToSol: () -> Unit,
    onConvertAssetToSol: (String) -> Unit,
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
        WalletAddressRow(wallet, uiState, pubAddr, clipboard, copiedAddr)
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
            // Convert takes a String identifying the asset.
            HeldAssetsContent(wallet, onRequestAuthGate, onSweepAllToSol, onConvertAssetToSol)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = { requestSecretsReveal(onRequestAuthGate, onRevealSecrets) },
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
            RevealedSecretsContent(revealedSecrets, clipboard, onHideSecrets)
        }
    }
}
