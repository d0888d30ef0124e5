/*
 * Composables that render the receive-address view and dialog actions. Dialog visibility and the
 * destination and amount inputs live in MutableState objects that the caller owns and passes in.
 * These functions only read or write `.value`, and Compose recomposes whatever observes that
 * state.
 */
package com.lorvador.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextSecondary

// Parts of the treasury security screen: the receive-address card with its QR image,
// the copy-address button, the close actions of the receive and send dialogs, and the getters and setters
// of the destination and amount inputs.

@Composable
fun TreasurySecurityScreenReceiveAddressContent(qrBmp: Bitmap?, pubAddr: String) {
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
fun TreasurySecurityScreenCopyAddressButton(clipboard: androidx.compose.ui.platform.ClipboardManager, pubAddr: String) {
    Button(
        onClick = { clipboard.setText(AnnotatedString(pubAddr)) },
        colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
    ) { Text("COPY", fontWeight = FontWeight.Bold, color = Color.White) }
}

@Composable
fun TreasurySecurityScreenCloseReceiveDialogButton(showReceiveDialog: MutableState<Boolean>) {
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
fun TreasurySecurityScreenCloseSendDialog(showSendDialog: MutableState<Boolean>) {
    showSendDialog.value = false
}
