/*
 * Renders the veto and capital preservation controls from one VetoFirewallConfig, with no state of
 * its own. Each slider or switch reads its value straight from fw and, on every change, passes the
 * callback, the current config and the new value to its own change helper. A control therefore
 * only moves once the caller recomposes this block with an updated config; otherwise it snaps back
 * to the old value.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudViolet

/*
 * Veto and capital preservation rules block of the treasury security card:
 * two sliders and two toggles, each wired to the firewall config.
 */
@Composable
private fun VetoRulesContent(
    fw: VetoFirewallConfig,
    onUpdateFirewall: (VetoFirewallConfig) -> Unit
) {
    Text(text = "APEX-01 VETO & CAPITAL PRESERVATION RULES", color = hudViolet, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)

    // Upfront Cost Cap
    Text(text = "Max Upfront Cost Per Task: ${fw.maxSingleTaskCostUsd.formatUsd()} (Blocks expensive traps)", color = hudTextPrimary, fontSize = 11.sp, fontFamily = hudMonoFont)
    // Range is 0 to 25 on a Float, while the label above formats the same field as USD.
    // onValueChange fires on every drag step, so one drag can send many updates through
    // maxCostChanged.
    Slider(
        value = fw.maxSingleTaskCostUsd.toFloat(),
        onValueChange = { value -> maxCostChanged(onUpdateFirewall, fw, value) },
        valueRange = 0f..25f,
        colors = SliderDefaults.colors(thumbColor = hudViolet, activeTrackColor = hudViolet)
    )

    // Preservation Floor
    Text(text = "Capital Preservation Floor: ${fw.capitalPreservationFloorPct.toInt()}% of Startup Protected", color = hudTextPrimary, fontSize = 11.sp, fontFamily = hudMonoFont)
    // The range 50 to 95 bounds the floor. The label above uses toInt, which truncates, so 72.9
    // shows as 72%.
    Slider(
        value = fw.capitalPreservationFloorPct.toFloat(),
        onValueChange = { value -> preservationFloorChanged(onUpdateFirewall, fw, value) },
        valueRange = 50f..95f,
        colors = SliderDefaults.colors(thumbColor = hudMint, activeTrackColor = hudMint)
    )

    // Auto-Convert toggle
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take all width not used by the Switch, so long
        // descriptions wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Auto-Convert Live Earnings -> SOL Wallet", color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(text = "Converts all Live Vault payouts to SOL & routes to your Treasury address", color = hudTextMuted, fontSize = 10.sp)
        }
        // The switch shows the config flag and passes the requested state to autoConvertChanged;
        // it does not flip itself.
        Switch(
            checked = fw.autoConvertEarningsToSol,
            onCheckedChange = { checked -> autoConvertChanged(onUpdateFirewall, fw, checked) },
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = hudGold)
        )
    }

    // Auto-Recruit toggle
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Same layout as the auto-convert row, so both switches line up at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Head Agent Auto-Recruit Free Workers", color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The fleet limit is read from fw on each recomposition, so this text follows config
            // changes.
            Text(text = "Automatically recruits free specialists up to ${fw.maxFleetSize} agents", color = hudTextMuted, fontSize = 10.sp)
        }
        // As with auto-convert, the checked state comes only from fw.autoRecruitEnabled.
        Switch(
            checked = fw.autoRecruitEnabled,
            onCheckedChange = { checked -> autoRecruitChanged(onUpdateFirewall, fw, checked) },
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = hudViolet)
        )
    }
}
