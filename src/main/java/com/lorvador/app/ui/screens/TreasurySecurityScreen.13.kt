/*
 * Shows a dialog for creating the owner PIN, driven by two remembered state values: a visibility
 * flag and the digits typed so far. The dialog is composed only while the flag is true. Its text
 * field accepts digits only, and Save is enabled at exactly six. Saving passes the PIN to
 * onSetOwnerPin and closes the dialog only when that callback returns true.
 */
package com.lorvador.app.ui.screens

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudVoidBg

/**
 * Every action arrives as a callback, so the caller decides what a PIN save, transfer, backup or
 * mode change does. Callbacks returning Boolean or String? let the screen react to success,
 * failure or no result.
 */
@Composable
fun TreasurySecurityScreen(
    state: LorvaDorUiState,
    onBack: () -> Unit,
    onUpdatePolicy: (String, String) -> Unit,
    onUpdateVaultSplit: (String, String) -> Unit,
    onSetHotWalletCap: (String) -> Unit,
    onSweepToColdVault: () -> Unit,
    onPauseSafeMode: () -> Unit,
    onSetEmergencyLockout: (String) -> Unit,
    onDisableEmergencyLockout: () -> Unit,
    onTransferSol: () -> Unit,
    onCreateBackupPackage: () -> String?,
    onRestoreEncryptedBackup: (String) -> Boolean,
    onRevealRecoveryPhrase: () -> String?,
    onStartLiveMode: (String) -> Boolean,
    onResetToDemo: (String) -> Boolean,
    onSetOwnerPin: (String) -> Boolean,
    onRefreshRpc: () -> Unit,
    localAccountUnlocked: Boolean,
    failedUnlockAttempts: Int,
    authMessage: String,
    onRequestLocalUnlock: () -> Unit
) {
    // This flag controls whether the dialog is visible. It is kept with remember, so it survives
    // recomposition but starts as false again whenever this composable re-enters composition.
    val showPinSetupDialog = remember { mutableStateOf(false) }
    // This holds the PIN as it is typed. Neither Cancel nor a successful save clears it, so its
    // digits remain while this composable stays in composition.
    val newPin = remember { mutableStateOf("") }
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
