/*
 * Shared Compose building blocks for the HUD-styled screens: a division-to-colour mapping, framed
 * cards and tiles, an animated ring gauge, a status dot, a bug-report button and dialog, an owner
 * PIN challenge dialog, and two USD formatters. Each composable takes plain values and callbacks
 * and holds only local UI state; theme colours, brushes and the mono font come from the theme
 * package. The bug dialog hands the typed note to CapitalBugReportManager and copies the returned
 * text to the clipboard. The PIN dialog does no verification itself: it gathers up to six digits,
 * blocks submission while the vault lockout runs, and reports the PIN or a biometric request to
 * the caller.
 */
package com.lorvador.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.core.CapitalBugReportManager
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.SecurityVaultState
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.ui.theme.HudBorder
import com.lorvador.app.ui.theme.HudBorderGlowBrush
import com.lorvador.app.ui.theme.HudCrimson
import com.lorvador.app.ui.theme.HudCyan
import com.lorvador.app.ui.theme.HudGold
import com.lorvador.app.ui.theme.HudMint
import com.lorvador.app.ui.theme.HudMonoFont
import com.lorvador.app.ui.theme.HudReactorPanelBrush
import com.lorvador.app.ui.theme.HudSurface
import com.lorvador.app.ui.theme.HudSurfaceElevated
import com.lorvador.app.ui.theme.HudTextMuted
import com.lorvador.app.ui.theme.HudTextPrimary
import com.lorvador.app.ui.theme.HudTextSecondary
import com.lorvador.app.ui.theme.HudViolet
import com.lorvador.app.ui.theme.HudVoidBg
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Maps each income division to its accent colour. The `when` is an expression with no else branch,
 * so a new IncomeDivision value will not compile until it gets a colour here.
 */
fun divisionAccentColor(division: IncomeDivision): Color {
    return when (division) {
        IncomeDivision.SOLANA_STABLE_SHIELD -> HudViolet
        IncomeDivision.SOLANA_QUANT_SWAPS -> HudCyan
        IncomeDivision.SOLANA_LIQUID_STAKING -> HudMint
    }
}

@Composable
fun HudGlassCard(
    modifier: Modifier = Modifier,
    accentColor: Color = HudCyan,
    glowingBorder: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // A single shape value is shared so the Surface's outline and its clipped gradient background
    // follow the same 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    // The caller's modifier is always extended with fillMaxWidth, so the card spans its parent
    // whatever width the caller asks for. A glowing border uses the theme brush at 1.3dp;
    // otherwise the border is a flat line in the accent colour at 42% alpha.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = HudSurface,
        border = BorderStroke(
            width = if (glowingBorder) 1.3.dp else 1.dp,
            brush = if (glowingBorder) HudBorderGlowBrush else SolidColor(accentColor.copy(alpha = 0.42f))
        )
    ) {
        // The panel gradient sits on the Column inside the Surface, so it is drawn over HudSurface
        // and clipped to the rounded shape. Content gets 14dp padding and 10dp gaps between
        // children.
        Column(
            modifier = Modifier
                .background(HudReactorPanelBrush)
                .padding(14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/**
 * Ring gauge with three animated rings and a centred text stack. progressFraction sets the sweep
 * of the innermost gold arc, and isAutoPilotActive sets both the colour and how fast the rings
 * turn.
 */
@Composable
fun OrbitalCommandCore(
    isAutoPilotActive: Boolean,
    activeWorkers: Int,
    balanceDisplay: String,
    modeBadge: String,
    progressFraction: Float,
    modifier: Modifier = Modifier,
    size: Dp = 152.dp
) {
    // One infinite transition drives both ring angles, so they animate as long as this composable
    // stays composed.
    val infinite = rememberInfiniteTransition(label = "hud_orbital_core")
    // Runs 0 to 360 degrees, turning the outer arcs clockwise. One turn takes 5.5 s in autopilot
    // and 14 s otherwise. Because the tween is rebuilt from the flag, toggling autopilot changes
    // the speed.
    val outerAngle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (isAutoPilotActive) 5500 else 14000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "outer_angle"
    )
    // Runs 360 down to 0, so the violet middle arcs turn the opposite way from the outer ring. One
    // turn takes 3.8 s in autopilot and 10 s otherwise.
    val innerAngle by infinite.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (isAutoPilotActive) 3800 else 10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "inner_angle"
    )

    // Mint marks autopilot and cyan marks manual. The same colour is used for the glow, the outer
    // arcs and the mode badge text.
    val coreColor = if (isAutoPilotActive) HudMint else HudCyan

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Uses the Canvas draw size, which is why it reads this.size rather than the `size`
            // parameter. Radii scale from the shorter side. At the default 152dp, outerR is about
            // 69.9dp, midR about 55.9dp and innerR about 44.0dp, giving three concentric rings
            // that fit inside the box.
            val w = this.size.width
            val h = this.size.height
            val cx = w / 2f
            val cy = h / 2f
            val outerR = min(w, h) * 0.46f
            val midR = outerR * 0.80f
            val innerR = outerR * 0.63f
            val center = Offset(cx, cy)

            // Radial glow
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(coreColor.copy(alpha = 0.22f), Color.Transparent),
                    center = center,
                    radius = outerR * 1.05f
                ),
                radius = outerR * 1.05f,
                center = center
            )

            // Static outline of the outer ring. It is drawn after the glow so the glow does not
            // cover it.
            drawCircle(
                color = HudBorder.copy(alpha = 0.65f),
                radius = outerR,
                center = center,
                style = Stroke(width = 1.5.dp.toPx())
            )

            // Four 52-degree arcs start 90 degrees apart, leaving 38-degree gaps. Even segments
            // are drawn at 90% alpha and odd ones at 35%, so the bright arcs alternate with faint
            // ones as the ring turns.
            repeat(4) { seg ->
                drawArc(
                    color = coreColor.copy(alpha = if (seg % 2 == 0) 0.90f else 0.35f),
                    startAngle = outerAngle + seg * 90f,
                    sweepAngle = 52f,
                    useCenter = false,
                    topLeft = Offset(cx - outerR, cy - outerR),
                    size = Size(outerR * 2f, outerR * 2f),
                    style = Stroke(width = 3.2.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // Three 68-degree violet arcs start 120 degrees apart on the middle radius and are
            // offset by innerAngle.
            repeat(3) { seg ->
                drawArc(
                    color = HudViolet.copy(alpha = 0.78f),
                    startAngle = innerAngle + seg * 120f,
                    sweepAngle = 68f,
                    useCenter = false,
                    topLeft = Offset(cx - midR, cy - midR),
                    size = Size(midR * 2f, midR * 2f),
                    style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // The progress arc starts at -90 degrees, which is 12 o'clock because Compose measures
            // angles clockwise from 3 o'clock. The fraction is clamped to 0.05..1, so 0.5 sweeps
            // 180 degrees. Zero or a negative value still shows an 18-degree stub, and values
            // above 1 stop at a full circle.
            drawArc(
                color = HudGold.copy(alpha = 0.92f),
                startAngle = -90f,
                sweepAngle = 360f * progressFraction.coerceIn(0.05f, 1f),
                useCenter = false,
                topLeft = Offset(cx - innerR, cy - innerR),
                size = Size(innerR * 2f, innerR * 2f),
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
            )
        }

        // The text stack sits in the Box's centre, over the Canvas. Only the balance line is
        // limited to one line, and it has no ellipsis.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = modeBadge,
                color = coreColor,
                fontSize = 9.sp,
                fontFamily = HudMonoFont,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = balanceDisplay,
                color = HudTextPrimary,
                fontSize = 18.sp,
                fontFamily = HudMonoFont,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
            Text(
                text = "$activeWorkers AGENTS",
                color = HudTextSecondary,
                fontSize = 10.sp,
                fontFamily = HudMonoFont
            )
        }
    }
}

/**
 * Small label-over-value panel on a translucent dark background, with its border and value text in
 * the accent colour.
 */
@Composable
fun HudTelemetryTile(
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = HudVoidBg.copy(alpha = 0.75f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.42f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            // Both texts are held to one line and end with an ellipsis, so long labels or values
            // keep the tile at a fixed height.
            Text(
                text = label,
                color = HudTextMuted,
                fontSize = 9.sp,
                fontFamily = HudMonoFont,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = value,
                color = accent,
                fontSize = 13.sp,
                fontFamily = HudMonoFont,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * 9dp filled circle that shows activeColor when active and the muted text colour otherwise. It has
 * no animation despite the name.
 */
@Composable
fun HudPulseDot(isActive: Boolean, activeColor: Color = HudMint) {
    Box(
        modifier = Modifier
            .size(9.dp)
            .clip(CircleShape)
            .background(if (isActive) activeColor else HudTextMuted)
    )
}

/**
 * Compact bug-report trigger. The whole rounded Surface is clickable.
 */
@Composable
fun SubtleCapitalReportBugButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .clickable(onClick = onClick)
            .testTag("capital_report_bug_button"),
        shape = RoundedCornerShape(14.dp),
        color = HudSurfaceElevated.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, HudCrimson.copy(alpha = 0.65f))
    ) {
        Text(
            text = "🐞",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            color = HudTextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Dialog that adds a user note to a diagnostic report and confirms once it is saved. The screen
 * name appears in the field label and is passed on with the report.
 */
@Composable
fun CapitalReportBugDialog(
    screenName: String,
    telemetrySummary: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Both values are remembered, so they survive recomposition but reset when the dialog leaves
    // composition and is shown again.
    var note by remember { mutableStateOf("") }
    var submittedText by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report LorvaDor Bug", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "Saves a secret-redacted diagnostic report directly to LorvaDor's live BUG_REPORT.md so you can tell your AI assistant 'check my LorvaDor bug report'.",
                    color = HudTextSecondary,
                    fontSize = 12.sp
                )
                // The note is passed on exactly as typed. Nothing here checks for empty or blank
                // text before saving.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("What happened on $screenName?") },
                    placeholder = { Text("Describe what went wrong") },
                    minLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = HudVoidBg,
                        unfocusedContainerColor = HudVoidBg,
                        focusedBorderColor = HudCyan,
                        unfocusedBorderColor = HudBorder
                    )
                )
                // The confirmation appears once a save has set submittedText. The saved text
                // itself is not shown here; it only goes to the clipboard.
                submittedText?.let {
                    Text(
                        text = "Saved to BUG_REPORT.md & copied to clipboard! Tell your AI assistant: \"check my LorvaDor bug report\".",
                        color = HudMint,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val saved = CapitalBugReportManager.appendReport(context, screenName, note, telemetrySummary)
                    clipboard.setText(AnnotatedString(saved))
                    submittedText = saved
                },
                colors = ButtonDefaults.buttonColors(containerColor = HudCrimson, contentColor = Color.White)
            ) {
                Icon(Icons.Rounded.BugReport, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Save + Copy")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
        containerColor = HudSurface,
        titleContentColor = HudTextPrimary,
        textContentColor = HudTextSecondary
    )
}

/**
 * PIN challenge shown before a sensitive action. The caller checks the PIN; this dialog only
 * gathers input, shows lockout or error text, and offers biometrics when allowed. A null onDismiss
 * makes the dialog dismissable only by the caller.
 */
@Composable
fun OwnerSecurityPinDialog(
    action: SensitiveAction,
    securityState: SecurityVaultState,
    errorMessage: String?,
    canUseBiometrics: Boolean,
    onVerifyPin: (String) -> Unit,
    onRequestBiometric: () -> Unit,
    onDismiss: (() -> Unit)? = null
) {
    var pinInput by remember { mutableStateOf("") }
    // Local clock reading, kept in state so the countdown below recomposes when it changes.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on the lockout deadline, so a new deadline restarts the ticker. It refreshes nowMs
    // every 500 ms until the deadline passes, then once more so the countdown settles at zero. If
    // there is no lockout in the future, the loop is skipped and only the final update runs.
    LaunchedEffect(securityState.lockoutUntilMs) {
        while (System.currentTimeMillis() < securityState.lockoutUntilMs) {
            nowMs = System.currentTimeMillis()
            delay(500)
        }
        nowMs = System.currentTimeMillis()
    }
    // Whole seconds left, with integer division rounding down and negatives clamped to 0. For
    // example, 2,500 ms left shows as 2 and a past deadline shows 0.
    val remainingSec = ((securityState.lockoutUntilMs - nowMs) / 1000L).coerceAtLeast(0L)

    AlertDialog(
        onDismissRequest = { onDismiss?.invoke() },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Rounded.Lock, contentDescription = null, tint = HudCyan)
                Text(
                    text = action.title,
                    color = HudTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = action.detail,
                    color = HudTextSecondary,
                    fontSize = 12.sp
                )
                // An edit is accepted only if the whole new text has six or fewer characters, all
                // digits. Otherwise the previous value is kept, so pasting "12a4" or a seven-digit
                // string changes nothing.
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { input ->
                        if (input.length <= 6 && input.all { it.isDigit() }) {
                            pinInput = input
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("owner_pin_challenge_input"),
                    label = { Text("6-digit owner PIN") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = HudVoidBg,
                        unfocusedContainerColor = HudVoidBg,
                        focusedBorderColor = HudCyan,
                        unfocusedBorderColor = HudBorder
                    )
                )

                // A running lockout takes priority. The caller's error message is shown only when
                // there is no lockout and the message is not null or blank.
                if (remainingSec > 0) {
                    Text(
                        text = "Vault lockout active: retry in ${remainingSec}s",
                        color = HudCrimson,
                        fontSize = 12.sp,
                        fontFamily = HudMonoFont,
                        fontWeight = FontWeight.Bold
                    )
                } else if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage,
                        color = HudCrimson,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Biometric unlock needs both the device capability flag and the vault's biometric
                // setting.
                if (canUseBiometrics && securityState.biometricEnabled) {
                    OutlinedButton(
                        onClick = onRequestBiometric,
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, HudMint)
                    ) {
                        Icon(Icons.Rounded.Fingerprint, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Biometric unlock")
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onVerifyPin(pinInput) },
                enabled = pinInput.length == 6 && remainingSec == 0L,
                colors = ButtonDefaults.buttonColors(containerColor = HudCyan, contentColor = Color.White),
                modifier = Modifier.testTag("owner_pin_verify_button")
            ) {
                Text("Unlock Action")
            }
        },
        dismissButton = {
            if (onDismiss != null) {
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        containerColor = HudSurface
    )
}

/**
 * Formats a two-decimal dollar amount with the minus sign before the dollar symbol. Locale.US
 * forces a '.' decimal separator on any device, so -12.5 becomes "-$12.50".
 */
fun formatUsd(amount: Double): String {
    val sign = if (amount < 0) "-" else ""
    return String.format(Locale.US, "%s$%.2f", sign, abs(amount))
}

/**
 * Like formatUsd, but always signed. Zero and positive values get "+", so 0.0 becomes "+$0.00" and
 * -3.456 becomes "-$3.46".
 */
fun formatSignedUsd(amount: Double): String {
    val sign = if (amount >= 0) "+" else "-"
    return String.format(Locale.US, "%s$%.2f", sign, abs(amount))
}
