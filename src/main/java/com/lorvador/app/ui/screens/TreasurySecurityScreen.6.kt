/*
 * Renders the vault security card body as stateless Compose UI: every shown value comes from one
 * SecurityVaultState snapshot, and every user action goes back through callbacks, so the caller
 * owns all state changes. VaultSecurityCardContent places a header row, a PIN setup button and two
 * toggle rows inside the caller's Column. It hands the button's inner content to
 * SetPinButtonContent and the lock button's label to LockNowLabel. The only state written here is
 * the caller's showPinSetupDialog flag, which the setup button sets to true; reading or clearing
 * it is left to the caller.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditLocationAlt
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.SecurityVaultState
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary

/**
 * Content of the security vault card: PIN vault status, lock-now and PIN setup buttons,
 * and the biometric unlock and FLAG_SECURE screen-capture shield toggles.
 */
@Composable
fun ColumnScope.VaultSecurityCardContent(
    sec: SecurityVaultState,
    onLockNow: () -> Unit,
    showPinSetupDialog: MutableState<Boolean>,
    onToggleBiometric: (Boolean) -> Unit,
    onToggleScreenShield: (Boolean) -> Unit,
) {
    // SpaceBetween pushes the title block to the start and the lock button, when present, to the
    // end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Security, null, modifier = Modifier.size(20.dp), tint = hudMint)
            Column {
                Text(
                    "STRICT OWNER SECURITY VAULT",
                    color = hudMint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = hudMonoFont
                )
                // The subtitle depends only on isPinConfigured. The same flag also decides whether
                // the lock button appears and which label the setup button shows, so all three
                // change together.
                Text(
                    if (sec.isPinConfigured) "PBKDF2-SHA256 PIN Armed • Hardware Shield Active" else "Set a 6-digit Owner PIN to arm vault lock",
                    color = hudTextSecondary,
                    fontSize = 10.sp
                )
            }
        }
        // Until a PIN is configured, the header holds only the title block and offers no way to
        // call onLockNow.
        if (sec.isPinConfigured) {
            OutlinedButton(
                modifier = Modifier.testTag("vault_lock_now_button"),
                onClick = onLockNow,
                border = BorderStroke(1.dp, hudCrimson),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                LockNowLabel()
            }
        }
    }

    Button(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("vault_set_pin_button"),
        onClick = remember { { showPinSetupDialog.value = true } },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
    ) {
        // The button is always present. Only its label tells the user whether they are creating a
        // PIN or reconfiguring one.
        SetPinButtonContent(sec)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text block the width left after the Switch, so long descriptions
        // wrap instead of crowding the Switch out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                "Hardware Biometric Unlock",
                color = hudTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Allow fingerprint/face unlock for transfers & vault access",
                color = hudTextMuted,
                fontSize = 10.sp
            )
        }
        // The switch is controlled: checked mirrors sec.biometricEnabled, and a tap only reports
        // the requested value to onToggleBiometric. The switch visibly changes only after the
        // caller updates state and a new sec arrives.
        Switch(
            checked = sec.biometricEnabled,
            onCheckedChange = onToggleBiometric,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = hudMint
            )
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "Anti-Screenshot Shield (FLAG_SECURE)",
                color = hudTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Blocks screenshots & screen recording of keys & treasury",
                color = hudTextMuted,
                fontSize = 10.sp
            )
        }
        // This follows the same controlled pattern as the biometric switch but uses a cyan track.
        // It reads and reports only screenCaptureShieldEnabled.
        Switch(
            checked = sec.screenCaptureShieldEnabled,
            onCheckedChange = onToggleScreenShield,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = hudCyan
            )
        )
    }
}

/**
 * It is declared on RowScope so it fits a Row-based slot such as Button content, which lays out
 * the icon, spacer and text side by side. The bold label depends on isPinConfigured, and a fixed
 * suffix follows it.
 */
@Composable
fun RowScope.SetPinButtonContent(sec: SecurityVaultState) {  Icon(
    Icons.Rounded.EditLocationAlt,
    null,
    modifier = Modifier.size(
        16.dp
    )
)
    Spacer(Modifier.width(4.dp))
    Text(
        text = buildAnnotatedString {
            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                append(
                    if (sec.isPinConfigured) "Reconfigure Secure PIN Vault" else "Create Secure PIN Vault"
                )
            }
            // The 11.sp size equals the Text's own fontSize, so only the normal weight sets the
            // suffix apart from the bold label before it.
            withStyle(SpanStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal))
            {
                append(" (PREMIUM FEATURE 🔒)")
            }
        },
        fontSize = 11.sp,
        color = Color.White
    )
}

/**
 * This is a plain label with no click handling; the enclosing OutlinedButton receives the tap. Its
 * crimson color matches that button's border.
 */
@Composable
fun LockNowLabel() {
    Text(
        "Lock Now",
        color = hudCrimson,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}
