/*
 * Holds the composable slot contents handed to the root screen's snackbar host and update dialog.
 * hudSnackbarContent draws each snackbar as a white rounded card with a cyan border, an icon and
 * the bold message; laterButtonContent is the gray label of the update dialog's Later button.
 */
package com.lorvador.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudTextPrimary

/**
 * Only the message is drawn; any action label or dismiss button in the snackbar data is not shown.
 */
val hudSnackbarContent: @Composable (SnackbarData) -> Unit = { data ->
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 8.dp,
        border = BorderStroke(1.4.dp, hudCyan)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = hudCyan
            )
            // Weighted to take the row's remaining width, so long messages wrap beside the icon
            // instead of pushing it out.
            Text(
                text = data.visuals.message,
                modifier = Modifier.weight(1f),
                color = hudTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
/**
 * Typed with a RowScope receiver to match the content slot of TextButton.
 */
val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text("Later", color = Color.Gray)
}
