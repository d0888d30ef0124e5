/*
 * Three composables build the wallet import dialog, sharing the caller-owned seedInput and
 * showImportDialog state. Typed text goes straight into seedInput, which the import button later
 * reads. Both the generate and import actions first hide the dialog, then call onRequestAuthGate
 * with SensitiveAction.EXPORT_BACKUP, passing the real wallet action as a callback instead of
 * running it directly. Cancel only hides the dialog.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.ui.theme.HudBorder
import com.lorvador.app.ui.theme.HudCrimson
import com.lorvador.app.ui.theme.HudGold
import com.lorvador.app.ui.theme.HudTextSecondary
import com.lorvador.app.ui.theme.HudVoidBg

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
            border = androidx.compose.foundation.BorderStroke(1.dp, HudCrimson)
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
