/*
 * Keeps fixed composable slot lambdas for a search field, an engine label, a status badge, two
 * row-scoped button bodies and a refresh icon, most of them using the HUD theme colors. Each is a
 * value on an object, so callers pass the same instance into a slot. None takes parameters or
 * reads state, so what each draws never changes.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextSecondary

// Shared composable lambdas used by WorkPipelineScreen.
object WorkPipelineSlotContent {
    /**
     * Only the text and a 12sp size are set, so color and font come from the enclosing slot's
     * defaults. The list of tokens is literal text and is not built from data.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Search JitoSOL, jupSOL, mSOL, USDC, JUP, RAY, WIF, BONK...",
            fontSize = 12.sp
        )
    }

    /**
     * contentDescription is null, so accessibility services skip this icon. The 18dp size replaces
     * the Icon default.
     */
    internal val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = hudCyan
        )
    }

    /**
     * This icon also has no accessibility label and keeps the default Icon size. It uses the
     * secondary text color rather than cyan.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            tint = hudTextSecondary
        )
    }

    /**
     * The number 3 is part of the literal string, so it does not follow any list of engines.
     */
    internal val allSolanaEnginesLabel: @Composable () -> Unit = {
        Text(
            text = "All 3 Solana Engines",
            fontSize = 11.sp
        )
    }

    /**
     * The padding is applied to the Text itself. This gives 5dp on each side and 2dp top and
     * bottom inside any container the caller wraps it in.
     */
    internal val liveApiBadge: @Composable () -> Unit = {
        Text(
            text = "LIVE API",
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = hudMint,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = hudMonoFont
        )
    }

    /**
     * The RowScope receiver lays out the Icon, a 4dp Spacer and the Text side by side. The
     * AutoMirrored icon flips in right-to-left layouts.
     */
    internal val openLiveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = hudMint
        )
        Spacer(Modifier.width(4.dp))
        Text("Open Live", color = hudMint, fontSize = 11.sp)
    }

    /**
     * This is only a secondary-colored Text with no font size set, so the surrounding text style
     * decides the size.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Close", color = hudTextSecondary)
    }

    /**
     * This is the only icon here with a contentDescription, so screen readers announce it. Its
     * size is left to the slot's default.
     */
    internal val refreshFeedsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Refresh live feeds",
            tint = hudCyan
        )
    }
}
