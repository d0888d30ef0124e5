/*
 * Defines a light color palette, three gradient brushes and a type scale, then applies them
 * through one theme composable. The colors and brushes are public top-level values, so composables
 * can use them directly, while the private color scheme and typography reach the UI only through
 * LorvaDorHudTheme. Content must sit inside that theme for MaterialTheme.colorScheme and
 * MaterialTheme.typography to return these values.
 */
package com.lorvador.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val HudVoidBg = Color(0xFFF4F7FC)
val HudSurface = Color(0xFFFFFFFF)
val HudSurfaceElevated = Color(0xFFEDF3FA)
val HudBorder = Color(0xFFD2DFEE)
val HudCyan = Color(0xFF0077FF)
/**
 * Each Dim color repeats its base RGB with a low alpha byte (0x18 or 0x1A), giving a faint tint of
 * the same hue, such as for backgrounds behind the solid color.
 */
val HudCyanDim = Color(0x180077FF)
val HudMint = Color(0xFF00A86B)
val HudMintDim = Color(0x1800A86B)
val HudGold = Color(0xFFD97706)
val HudGoldDim = Color(0x1AD97706)
val HudCrimson = Color(0xFFE11D48)
val HudCrimsonDim = Color(0x1AE11D48)
val HudViolet = Color(0xFF6D28D9)
val HudVioletDim = Color(0x186D28D9)
val HudTextPrimary = Color(0xFF0B162C)
val HudTextSecondary = Color(0xFF475C7A)
val HudTextMuted = Color(0xFF6D82A1)

/**
 * This monospace family is not set in the typography below, so callers must apply it to each text
 * style themselves.
 */
val HudMonoFont = FontFamily.Monospace

val HudBgBrush = Brush.verticalGradient(
    listOf(
        Color(0xFFF8FAFE),
        Color(0xFFF0F5FC),
        Color(0xFFE9F0FA)
    )
)

val HudReactorPanelBrush = Brush.linearGradient(
    listOf(
        Color(0xFFFFFFFF),
        Color(0xFFF7FAFF),
        Color(0xFFF1F6FD)
    )
)

/**
 * Copying with an alpha keeps each hue but fades it, so the glow stays softer than the solid
 * accent colors.
 */
val HudBorderGlowBrush = Brush.linearGradient(
    listOf(
        HudCyan.copy(alpha = 0.72f),
        HudViolet.copy(alpha = 0.55f),
        HudMint.copy(alpha = 0.68f)
    )
)

/**
 * Color slots not set here keep the Material 3 light defaults.
 */
private val CapitalHudColorScheme = lightColorScheme(
    primary = HudCyan,
    onPrimary = Color.White,
    secondary = HudMint,
    onSecondary = Color.White,
    tertiary = HudGold,
    onTertiary = Color.White,
    background = HudVoidBg,
    onBackground = HudTextPrimary,
    surface = HudSurface,
    onSurface = HudTextPrimary,
    surfaceVariant = HudSurfaceElevated,
    onSurfaceVariant = HudTextSecondary,
    error = HudCrimson,
    onError = Color.White,
    outline = HudBorder
)

/**
 * Styles not named here keep the Material defaults, and the label styles set no color, so their
 * text color comes from the caller or the current content color.
 */
private val CapitalHudTypography = Typography(
    headlineSmall = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 20.sp,
        letterSpacing = 0.6.sp,
        color = HudTextPrimary
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 18.sp,
        letterSpacing = 0.5.sp,
        color = HudTextPrimary
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        letterSpacing = 0.3.sp,
        color = HudTextPrimary
    ),
    bodyMedium = TextStyle(
        fontSize = 13.sp,
        color = HudTextPrimary,
        lineHeight = 18.sp
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        color = HudTextSecondary,
        lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        letterSpacing = 0.4.sp
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 0.4.sp
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 10.sp,
        letterSpacing = 0.3.sp
    )
)

@Composable
fun LorvaDorHudTheme(content: @Composable () -> Unit) {
    // Only colors and typography are replaced, so shapes keep the Material defaults.
    MaterialTheme(
        colorScheme = CapitalHudColorScheme,
        typography = CapitalHudTypography,
        content = content
    )
}
