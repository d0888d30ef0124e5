/*
 * Holds one fixed composable slot lambda that draws a bold, 10sp, cyan, monospace call-to-action
 * label. Because it is a value on an object, it is built once and handed to a slot unchanged.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMonoFont

// Shared composable lambdas used by CommandHudScreen.
object CommandHudSlotContent {
    /**
     * The RowScope receiver lets it fill a Row-scoped content slot, such as a Material3 button's.
     * It places one Text in that row and reads no state.
     */
    internal val pinWidgetButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "PIN LIVE HUD WIDGET TO HOME SCREEN",
            color = hudCyan,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = hudMonoFont
        )
    }
}
