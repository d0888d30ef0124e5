/*
 * Compose pieces for a send-SOL dialog over caller-owned MutableState. The destination and amount
 * fields read and write that state, SEND snapshots both values and closes the dialog, and then it
 * passes the send to the auth gate as a callback. CANCEL only closes the dialog, and the helpers
 * at the end wrap the seed input and import-dialog state the same way.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.data.model.TreasuryWalletState
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudVoidBg
import java.util.Locale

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
            value = readDestInput(destInput),
            onValueChange = { s -> writeDestInput(destInput, s) },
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
            value = readAmountInput(amountInput),
            onValueChange = { s -> writeAmountInput(amountInput, s) },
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
            val amt = readAmountInput(amountInput).trim().toDoubleOrNull() ?: 0.0
            val dest = readDestInput(destInput).trim()
            writeShowSendDialog(showSendDialog, false)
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
    TextButton(onClick = { writeShowSendDialog(showSendDialog, false) }) { Text("CANCEL") }
}

/**
 * These accessors read or set the caller-held state directly, so any change shows up on the next
 * recomposition of readers.
 */
private fun readSeedInput(seedInput: MutableState<String>): String = seedInput.value
private fun writeSeedInput(seedInput: MutableState<String>, value: String) { seedInput.value = value }
private fun dismissImportDialog(showImportDialog: MutableState<Boolean>) { writeShowImportDialog(showImportDialog, false) }
