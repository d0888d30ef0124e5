/*
 * Builds two Compose pieces of a treasury wallet card: a refresh indicator and a balance column.
 * Both read a TreasuryWalletState, and the column also reads LorvaDorUiState for the execution
 * mode and the live or paper metrics. The "copied" flag is a MutableState owned by the caller, so
 * its value lasts across recompositions of this column, and this code only ever sets it to true.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.TreasuryWalletState
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary
import java.util.Locale
import kotlin.ranges.coerceAtLeast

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
