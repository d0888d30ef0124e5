/*
 * Renders the body of one signal-candidate card into the caller's Column. The card has a header
 * with the symbol, optional BOOSTED and COOLDOWN badges, name and price, and a score box. Below it
 * come momentum and liquidity lines and two action buttons. The SignalCandidate is only read.
 * Preview & Publish hands it back through onPublishCandidate, and Copy formats a plain share post
 * from the signal and config, puts it on the clipboard, then reports through onCopiedNotice.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.data.remote.SignalBroadcastState
import com.lorvador.app.data.remote.SignalCandidate
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary

import java.util.Locale

/**
 * Every input is a val fixed at construction, so a new candidate or a changed publishing state
 * only shows up when a new instance is built and Content is called again.
 */
internal class SignalCandidateContent(
    private val signal: SignalCandidate,
    private val state: SignalBroadcastState,
    private val onPublishCandidate: (SignalCandidate) -> Unit,
    private val config: BroadcastConfig,
    private val clipboard: ClipboardManager,
    private val onCopiedNotice: (String) -> Unit,
    private val brandName: MutableState<String>,
    private val tgToken: MutableState<String>,
    private val tgChannel: MutableState<String>,
    private val solBotUrl: MutableState<String>,
    private val exchangeUrl: MutableState<String>,
    private val intervalMinutes: MutableIntState,
) {
    /**
     * Because this is a ColumnScope extension, it can only be called inside a Column. The header
     * Row, Spacers, Texts and button Row stack in the caller's Column in the order written.
     */
    @Composable
    fun ColumnScope.Content() {
        // SpaceBetween pins the score box to the right edge. The weighted left column takes the
        // rest of the width, so a long name squeezes the text instead of the score box.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The first dollar sign is literal because it is followed by another dollar
                    // sign, so the symbol ABC is shown as $ABC.
                    Text(
                        text = "$${signal.symbol}",
                        color = hudTextPrimary,
                        fontSize = 14.sp,
                        fontFamily = hudMonoFont,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The two badge checks are independent. When both flags are true, BOOSTED
                    // appears before COOLDOWN, 6dp apart.
                    if (signal.isBoostedTrending) {
                        Surface(
                            shape = RoundedCornerShape(5.dp),
                            color = hudGold.copy(alpha = 0.20f),
                            border = BorderStroke(1.dp, hudGold),
                        ) {
                            Text(
                                text = "BOOSTED",
                                color = hudGold,
                                fontSize = 9.sp,
                                fontFamily = hudMonoFont,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                            )
                        }
                    }
                    if (signal.isOnCooldown) {
                        // Unlike the BOOSTED badge, this one has no border and uses only a 16%
                        // mint fill.
                        Surface(
                            shape = RoundedCornerShape(5.dp),
                            color = hudMint.copy(alpha = 0.16f),
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                            ) {
                                // The description is null because the COOLDOWN text beside the
                                // icon already carries the meaning.
                                Icon(
                                    imageVector = Icons.Outlined.HourglassBottom,
                                    contentDescription = null,
                                    tint = hudMint,
                                    modifier = Modifier.size(10.dp),
                                )
                                Text(
                                    text = "COOLDOWN",
                                    color = hudMint,
                                    fontSize = 9.sp,
                                    fontFamily = hudMonoFont,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                        }
                    }
                }
                // Price formatting is delegated to AffiliateSignalBroadcaster.formatPrice. Only
                // the bullet separator is added here.
                Text(
                    text = "${signal.name} • ${AffiliateSignalBroadcaster.formatPrice(signal.priceUsd)}",
                    color = hudTextSecondary,
                    fontSize = 11.sp,
                )
            }
            Surface(shape = RoundedCornerShape(8.dp), color = hudCyan.copy(alpha = 0.15f), border = BorderStroke(1.dp, hudCyan)) {
                // End alignment right-aligns both the label and the score inside the box.
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), horizontalAlignment = Alignment.End) {
                    Text(text = "SIGNAL SCORE", color = hudCyan, fontSize = 9.sp, fontFamily = hudMonoFont)
                    Text(text = "${signal.signalScore}", color = hudCyan, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        // Locale.US keeps a dot as the decimal separator on every device. The plus flag forces a
        // sign, and a doubled percent sign prints one percent sign. For example, 1.234, -0.5,
        // 12.34 and 62 give "5m +1.23%  •  1h -0.50%  •  24h +12.3%  •  62% Buys". The %d slot
        // needs an integral buyPressurePct, because a floating value would throw when formatted.
        Text(
            text = String.format(
                Locale.US,
                "5m %+.2f%%  •  1h %+.2f%%  •  24h %+.1f%%  •  %d%% Buys",
                signal.change5mPct, signal.change1hPct, signal.change24hPct, signal.buyPressurePct,
            ),
            color = if (signal.change1hPct >= 0.0) hudMint else hudCrimson,
            fontSize = 11.sp,
            fontFamily = hudMonoFont,
            fontWeight = FontWeight.Bold,
        )
        // The quoted dollar expression emits a literal dollar sign before each compact amount,
        // giving "Liq $" followed by formatCompactUsd of the liquidity.
        Text(
            text = "Liq ${'$'}${AffiliateSignalBroadcaster.formatCompactUsd(signal.liquidityUsd)}  •  24h Vol ${'$'}${AffiliateSignalBroadcaster.formatCompactUsd(signal.volume24hUsd)}",
            color = hudTextSecondary,
            fontSize = 11.sp,
        )

        Spacer(Modifier.height(8.dp))
        // Both buttons have weight 1f, so they split the row width equally after the 8dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The button is disabled while state.isPublishing is true, which blocks a second
            // publish request during one in flight. The click only passes the same candidate back,
            // and the preview and publish work happens inside the callback.
            Button(
                onClick = { onPublishCandidate(signal) },
                modifier = Modifier.weight(1f),
                enabled = !state.isPublishing,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White),
            ) {
                Text(
                    text = "Preview & Publish",
                    fontFamily = hudMonoFont,
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp,
                )
            }
            // Copy ignores isPublishing and stays enabled. It builds the post synchronously, wraps
            // it in an AnnotatedString because ClipboardManager.setText takes one, and sends the
            // notice only after the clipboard write. For symbol ABC the notice is "Copied ABC
            // affiliate post.", without the dollar prefix used in the header.
            OutlinedButton(
                onClick = {
                    val copy = AffiliateSignalBroadcaster.formatPlainSharePost(
                        signal = signal,
                        config = config,
                    )
                    clipboard.setText(AnnotatedString(copy))
                    onCopiedNotice("Copied ${signal.symbol} affiliate post.")
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, hudBorder),
            ) {
                Text("Copy", color = hudTextSecondary, fontFamily = hudMonoFont, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            }
        }
    }
}
