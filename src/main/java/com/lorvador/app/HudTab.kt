/*
 * Lists the bottom navigation tabs; the root screen draws them in declaration order and picks the
 * screen to show by constant.
 */
package com.lorvador.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.ui.graphics.vector.ImageVector

enum class HudTab(val label: String, val icon: ImageVector) {
    HUD("HUD", Icons.Rounded.AutoAwesome),
    AGENTS("AGENTS", Icons.Rounded.Groups),
    INCOME("INCOME", Icons.Rounded.Bolt),
    /**
     * The label shown is WALLET, not the constant's name.
     */
    VAULT("WALLET", Icons.Rounded.AccountBalanceWallet)
}
