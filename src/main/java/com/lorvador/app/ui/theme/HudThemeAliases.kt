/*
 * Each value here only re-exposes a Hud theme constant, and some share one: hudBlue is HudCyan,
 * hudTeal is HudMint, hudAmber is HudGold, hudBorderBright is HudBorder and hudSurface2 is
 * HudSurfaceElevated.
 */
package com.lorvador.app.ui.theme

// Lower-case names the screens use for the same theme values.
val hudVoidBg = HudVoidBg
val hudSurface = HudSurface
val hudSurface2 = HudSurfaceElevated
val hudSurfaceElevated = HudSurfaceElevated
val hudBorder = HudBorder
val hudBorderBright = HudBorder
val hudCyan = HudCyan
val hudBlue = HudCyan
val hudMint = HudMint
val hudTeal = HudMint
val hudGold = HudGold
val hudAmber = HudGold
val hudCrimson = HudCrimson
val hudViolet = HudViolet
val hudTextPrimary = HudTextPrimary
val hudTextSecondary = HudTextSecondary
val hudTextMuted = HudTextMuted
val hudMonoFont = HudMonoFont
