package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.data.remote.SignalCandidate
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.components.HudPulseDot
import com.lorvador.app.ui.components.HudTelemetryTile
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudSurface
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudViolet
import com.lorvador.app.ui.theme.hudVoidBg
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─────────────────────────────────────────────────────────────────────────────
//  Composable content for config fields, signal badges and action buttons
// ─────────────────────────────────────────────────────────────────────────────

private val SyncOwnerMonitorIcon      = @Composable { Icon(Icons.Rounded.Refresh, "Sync owner monitor", tint = hudMint) }
/**
 * Declared once at top level, so every recomposition reuses the same lambda instance for these
 * label and placeholder slots.
 */
private val GithubRepoLabel           = @Composable { Text("GitHub Cloud Repo (owner/repo)", fontSize = 11.sp) }
/**
 * Marked optional; the hint below tells the user what an empty field means.
 */
private val SolFeeWalletLabel         = @Composable { Text("Owner SOL Fee Payout Wallet (optional override)", fontSize = 11.sp) }
private val DefaultWalletHint         = @Composable { Text("Defaults to your LorvaDor SOL wallet", fontSize = 11.sp) }
private val ChannelBrandHeader        = @Composable { Text("Channel Brand Header", fontSize = 11.sp) }
private val TelegramTokenLabel        = @Composable { Text("Telegram Bot Token (from @BotFather)", fontSize = 11.sp) }
/**
 * Shows only the expected shape of a token and is never stored as a value.
 */
private val TelegramTokenPlaceholder  = @Composable { Text("123456789:AAH...", fontSize = 12.sp) }
private val TelegramChannelLabel      = @Composable { Text("Telegram Channel (@YourChannel or -100...)", fontSize = 11.sp) }
private val TelegramHandle            = @Composable { Text("@ExampleSignalChannel", fontSize = 12.sp) }
private val SolanaReferralLabel       = @Composable { Text("Solana Bot Referral Link (Trojan / GMGN / Axiom -> SOL)", fontSize = 11.sp) }
private val SolanaReferralPlaceholder = @Composable { Text("https://t.me/solana_trojanbot?start=r-yourcode", fontSize = 11.sp) }
private val ExchangeReferralLabel     = @Composable { Text("Exchange Referral Link (Bybit / OKX / MEXC -> USDT)", fontSize = 11.sp) }
private val ExchangeReferralPlaceholder = @Composable { Text("https://www.bybit.com/invite?ref=YOURCODE", fontSize = 11.sp) }
/**
 * Typed as a RowScope extension so it can be passed straight as the content slot of a Material3
 * Button, which lays its content out in a Row.
 */
private val SaveConfigButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Save, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(5.dp))
    Text("SAVE CONFIG", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
}
private val TestTelegramButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null, modifier = Modifier.size(15.dp), tint = hudMint)
    Spacer(modifier = Modifier.width(5.dp))
    Text("TEST TELEGRAM", color = hudMint, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
}
/**
 * Unlike the button icons, this one carries its own content description, so it still has an
 * accessible label without any text beside it.
 */
private val RescanIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Refresh, "Rescan Solana signals", tint = hudCyan)
}
/**
 * Uses the same padding, size and font as PostedBadge so the two badges match when shown side by
 * side.
 */
private val TrendingBadge: @Composable () -> Unit = {
    Text("TRENDING", modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = hudGold, fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
}
private val PostedBadge: @Composable () -> Unit = {
    Text("POSTED <6H", modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = hudMint, fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
}
private val PostTelegramButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(5.dp))
    Text("POST TELEGRAM", fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
}
private val CopyXWaButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp), tint = hudTextPrimary)
    Spacer(modifier = Modifier.width(5.dp))
    Text("COPY X / WA", color = hudTextPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
}

/**
 * The signal broadcaster and the owner network monitor, stacked as plain cards in a Column with no
 * scroll of its own, so the caller can place it as one item of its list. The config fields are
 * local drafts, reset from the saved config whenever it changes; nothing is stored until SAVE
 * CONFIG (or TEST TELEGRAM, which sends with the draft). A candidate's "Preview & Publish" opens its
 * post preview, where POST TELEGRAM publishes it and COPY X / WA copies the plain share text.
 */
@Composable
fun SignalBroadcastScreen(
    uiState: LorvaDorUiState,
    onSaveConfig: (BroadcastConfig) -> Unit,
    onSendTestPost: (BroadcastConfig) -> Unit,
    onRescanSignals: () -> Unit,
    onPublishCandidate: (SignalCandidate) -> Unit,
    onToggleAutoBroadcast: (Boolean) -> Unit,
    onRunBroadcastCycleNow: () -> Unit,
    onCopiedNotice: (String) -> Unit,
    onSaveOwnerMonitorTargets: (String, String) -> Unit,
    onRefreshOwnerMonitor: () -> Unit,
    modifier: Modifier = Modifier
) {
    val state = uiState.signalBroadcastState
    val config = state.config
    val monitor = uiState.ownerNetworkSnapshot
    val clipboard = LocalClipboardManager.current

    // Keyed on the saved values, so a save (which normalizes them) shows what was stored.
    val brandName = remember(config) { mutableStateOf(config.brandName) }
    val tgToken = remember(config) { mutableStateOf(config.telegramBotToken) }
    val tgChannel = remember(config) { mutableStateOf(config.telegramChannelId) }
    val solBotUrl = remember(config) { mutableStateOf(config.solanaBotRefUrl) }
    val exchangeUrl = remember(config) { mutableStateOf(config.exchangeRefUrl) }
    val intervalMinutes = remember(config) { mutableIntStateOf(config.intervalMinutes) }
    val githubRepo = remember(monitor.githubRepoSlug) { mutableStateOf(monitor.githubRepoSlug) }
    val feeWallet = remember(monitor.feePayoutWallet) { mutableStateOf(monitor.feePayoutWallet) }
    var previewSignal by remember { mutableStateOf<SignalCandidate?>(null) }

    val draftConfig = {
        config.copy(
            brandName = brandName.value,
            telegramBotToken = tgToken.value,
            telegramChannelId = tgChannel.value,
            solanaBotRefUrl = solBotUrl.value,
            exchangeRefUrl = exchangeUrl.value,
            intervalMinutes = intervalMinutes.intValue
        )
    }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = hudVoidBg,
        unfocusedContainerColor = hudVoidBg,
        focusedBorderColor = hudCyan,
        unfocusedBorderColor = hudBorder
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("signal_broadcast_screen"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 1. Broadcaster config
        HudGlassCard(glowingBorder = config.autoBroadcastEnabled) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("AFFILIATE SIGNAL BROADCASTER", color = hudCyan, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                    Text(
                        text = "${if (config.isTelegramReady) "Telegram wired" else "Telegram not set"} • ${config.connectedRefCount}/2 referral links",
                        color = hudTextSecondary,
                        fontSize = 11.sp
                    )
                }
                HudPulseDot(isActive = config.autoBroadcastEnabled)
            }
            OutlinedTextField(value = brandName.value, onValueChange = { brandName.value = it }, label = ChannelBrandHeader, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("broadcast_brand_input"), colors = fieldColors)
            OutlinedTextField(value = tgToken.value, onValueChange = { tgToken.value = it }, label = TelegramTokenLabel, placeholder = TelegramTokenPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("broadcast_token_input"), colors = fieldColors)
            OutlinedTextField(value = tgChannel.value, onValueChange = { tgChannel.value = it }, label = TelegramChannelLabel, placeholder = TelegramHandle, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("broadcast_channel_input"), colors = fieldColors)
            OutlinedTextField(value = solBotUrl.value, onValueChange = { solBotUrl.value = it }, label = SolanaReferralLabel, placeholder = SolanaReferralPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("broadcast_sol_ref_input"), colors = fieldColors)
            OutlinedTextField(value = exchangeUrl.value, onValueChange = { exchangeUrl.value = it }, label = ExchangeReferralLabel, placeholder = ExchangeReferralPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("broadcast_exchange_ref_input"), colors = fieldColors)
            // Digits only; the broadcaster clamps the saved interval to 15..120 minutes.
            OutlinedTextField(
                value = if (intervalMinutes.intValue == 0) "" else intervalMinutes.intValue.toString(),
                onValueChange = { input -> intervalMinutes.intValue = input.filter { it.isDigit() }.take(3).toIntOrNull() ?: 0 },
                label = { Text("Auto-Post Interval (minutes, 15-120)", fontSize = 11.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("broadcast_interval_input"),
                colors = fieldColors
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onSaveConfig(draftConfig()) },
                    modifier = Modifier.weight(1f).testTag("broadcast_save_config_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White),
                    content = SaveConfigButtonContent
                )
                OutlinedButton(
                    onClick = { onSendTestPost(draftConfig()) },
                    modifier = Modifier.weight(1f).testTag("broadcast_test_post_button"),
                    enabled = !state.isPublishing,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, hudMint),
                    content = TestTelegramButtonContent
                )
            }
            Text(state.lastStatusNote, color = hudTextSecondary, fontSize = 11.sp)
        }

        // 2. 24/7 auto-broadcast, one cycle now, counters and history
        HudGlassCard(accentColor = hudMint) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("24/7 AUTO-BROADCAST", color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                    Text("Posts the top fresh signal every ${config.intervalMinutes}m (score ≥ ${config.minSignalScore})", color = hudTextMuted, fontSize = 10.sp)
                }
                // Controlled: the view model refuses to arm it until Telegram is saved.
                Switch(
                    checked = config.autoBroadcastEnabled,
                    onCheckedChange = onToggleAutoBroadcast,
                    modifier = Modifier.testTag("broadcast_auto_switch"),
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = hudMint)
                )
            }
            OutlinedButton(
                onClick = onRunBroadcastCycleNow,
                modifier = Modifier.fillMaxWidth().testTag("broadcast_run_cycle_button"),
                enabled = !state.isPublishing,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, hudCyan)
            ) {
                Text("RUN 1 AUTONOMOUS CYCLE NOW", color = hudCyan, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HudTelemetryTile("POSTS SENT", "${state.totalPostsSent}", hudMint, Modifier.weight(1f))
                HudTelemetryTile("LAST SIGNAL", state.lastPostedSymbol.ifBlank { "—" }, hudCyan, Modifier.weight(1f))
                HudTelemetryTile("LAST POST", if (state.lastPostedAtMs > 0L) SimpleDateFormat("MMM d HH:mm", Locale.US).format(Date(state.lastPostedAtMs)) else "—", hudGold, Modifier.weight(1f))
            }
            state.history.forEach { entry ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text(if (entry.success) "✓" else "✗", color = if (entry.success) hudMint else hudCrimson, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${entry.symbol} • ${SimpleDateFormat("MMM d HH:mm", Locale.US).format(Date(entry.timestampMs))}",
                            color = hudTextPrimary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = hudMonoFont
                        )
                        Text(entry.detail, color = hudTextSecondary, fontSize = 10.sp)
                    }
                }
            }
        }

        // 3. Live candidates
        HudGlassCard(accentColor = hudGold) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("LIVE SOLANA SIGNALS", color = hudGold, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                    Text(
                        text = if (state.isScanningSignals) "Scanning DexScreener…" else "${state.candidates.size} candidates by signal score",
                        color = hudTextSecondary,
                        fontSize = 10.sp
                    )
                }
                IconButton(onClick = onRescanSignals, enabled = !state.isScanningSignals, modifier = Modifier.testTag("broadcast_rescan_button"), content = RescanIcon)
            }
        }
        state.candidates.forEach { signal ->
            HudGlassCard(accentColor = if (signal.isBoostedTrending) hudGold else hudCyan) {
                with(
                    SignalCandidateContent(
                        signal = signal,
                        state = state,
                        onPublishCandidate = { previewSignal = it },
                        config = config,
                        clipboard = clipboard,
                        onCopiedNotice = onCopiedNotice,
                        brandName = brandName,
                        tgToken = tgToken,
                        tgChannel = tgChannel,
                        solBotUrl = solBotUrl,
                        exchangeUrl = exchangeUrl,
                        intervalMinutes = intervalMinutes,
                    )
                ) { Content() }
            }
        }

        // 4. Owner network monitor
        HudGlassCard(accentColor = hudViolet) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("OWNER NETWORK MONITOR", color = hudViolet, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                    Text(
                        text = if (monitor.lastSyncedAtMs > 0L) "Synced ${SimpleDateFormat("MMM d HH:mm", Locale.US).format(Date(monitor.lastSyncedAtMs))}" else "Not synced yet",
                        color = hudTextSecondary,
                        fontSize = 10.sp
                    )
                }
                IconButton(onClick = onRefreshOwnerMonitor, enabled = !monitor.isRefreshing, modifier = Modifier.testTag("owner_monitor_sync_button"), content = SyncOwnerMonitorIcon)
            }
            OutlinedTextField(value = githubRepo.value, onValueChange = { githubRepo.value = it }, label = GithubRepoLabel, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("owner_monitor_repo_input"), colors = fieldColors)
            OutlinedTextField(value = feeWallet.value, onValueChange = { feeWallet.value = it }, label = SolFeeWalletLabel, placeholder = DefaultWalletHint, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("owner_monitor_wallet_input"), colors = fieldColors)
            Button(
                onClick = { onSaveOwnerMonitorTargets(githubRepo.value, feeWallet.value) },
                modifier = Modifier.fillMaxWidth().testTag("owner_monitor_save_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hudViolet, contentColor = Color.White)
            ) {
                Text("SAVE MONITOR TARGETS", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
            }
            // Unknown values stay "—" rather than reading as a real zero.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HudTelemetryTile("TG SUBSCRIBERS", monitor.telegramSubscribers?.toString() ?: "—", hudCyan, Modifier.weight(1f))
                HudTelemetryTile("FEE WALLET", monitor.feeWalletBalanceSol?.let { String.format(Locale.US, "%.4f SOL", it) } ?: "—", hudMint, Modifier.weight(1f))
                HudTelemetryTile("RECENT TXS", "${monitor.feeWalletRecentTxCount}", hudGold, Modifier.weight(1f))
            }
            monitor.cloudRuns.forEach { run ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(run.workflowName, color = hudTextPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(
                        text = "${run.status}/${run.conclusion.ifBlank { "—" }} • ${run.updatedAtIso}",
                        color = if (run.conclusion == "success") hudMint else if (run.conclusion == "failure") hudCrimson else hudTextMuted,
                        fontSize = 9.sp,
                        fontFamily = hudMonoFont
                    )
                }
            }
            Text(monitor.monitorNote, color = hudTextSecondary, fontSize = 10.sp)
        }
    }

    // Post preview for one candidate: POST TELEGRAM publishes it, COPY X / WA copies the plain
    // share text with the saved referral links.
    previewSignal?.let { signal ->
        AlertDialog(
            onDismissRequest = { previewSignal = null },
            title = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("$${signal.symbol}", color = hudTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                    if (signal.isBoostedTrending) {
                        Surface(shape = RoundedCornerShape(5.dp), border = BorderStroke(1.dp, hudGold), color = Color.Transparent, content = TrendingBadge)
                    }
                    if (signal.isOnCooldown) {
                        Surface(shape = RoundedCornerShape(5.dp), border = BorderStroke(1.dp, hudMint), color = Color.Transparent, content = PostedBadge)
                    }
                }
            },
            text = {
                Text(
                    text = AffiliateSignalBroadcaster.formatPlainSharePost(signal, config),
                    color = hudTextSecondary,
                    fontSize = 11.sp,
                    fontFamily = hudMonoFont
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        onPublishCandidate(signal)
                        previewSignal = null
                    },
                    enabled = !state.isPublishing,
                    modifier = Modifier.testTag("broadcast_post_telegram_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White),
                    content = PostTelegramButtonContent
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(AffiliateSignalBroadcaster.formatPlainSharePost(signal, config)))
                        onCopiedNotice("Copied ${signal.symbol} post for X / WhatsApp.")
                    },
                    modifier = Modifier.testTag("broadcast_copy_share_button"),
                    border = BorderStroke(1.dp, hudBorder),
                    content = CopyXWaButtonContent
                )
            },
            containerColor = hudSurface
        )
    }
}
