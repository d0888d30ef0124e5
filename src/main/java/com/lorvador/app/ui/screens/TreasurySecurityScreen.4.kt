/*
 * Lists the treasury's held token positions and routes every sell action through a caller-supplied
 * authorization gate before the real conversion callback runs. A tap builds a label and a lambda
 * and passes both to onRequestAuthGate, and the sweep or per-asset callback runs only if the gate
 * invokes that lambda. All displayed state comes from the wallet argument, so the list and button
 * states follow whatever wallet value the caller recomposes with.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.TreasuryWalletState
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary

import java.util.Locale

// Column of held SPL positions, each with its amount and its convert button, plus the
// sweep-all action.
@Composable
internal fun HeldPositionsContent(
    wallet: TreasuryWalletState,
    onRequestAuthGate: (actionLabel: String, onAuthorized: () -> Unit) -> Unit,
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
                    onRequestAuthGate("SWEEP ALL TREASURY -> SOL") {
                        onSweepAllToSol()
                    }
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
                        onRequestAuthGate("SELL ${asset.symbol} -> SOL") {
                            // Each row's lambda captures that row's asset, so the gate converts
                            // exactly the position that was tapped.
                            onConvertAssetToSol(asset)
                        }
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
