package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextPrimary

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
