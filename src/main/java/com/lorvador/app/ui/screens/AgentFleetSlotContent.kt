/*
 * Holds fixed composable lambdas that supply the inner content of buttons, dialog titles and
 * text-field labels for the agent fleet screen. Each lambda lives in a field of one object, so a
 * caller that passes a field reuses the same instance on every recomposition instead of building a
 * new one. The RowScope lambdas fit button content slots, which lay their children out in a row.
 * The plain lambdas fit title and label slots. None of them reads state, so they always draw the
 * same thing.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudViolet

// Shared composable contents for the buttons, titles and field labels of the agent fleet screen.
internal object AgentFleetSlotContent {
    /**
     * The icon, the 5.dp spacer and the label sit side by side because RowScope content is laid
     * out in a row. No tint is given, so the icon takes the surrounding content color.
     */
    internal val recruitFreeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.GroupAdd, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text(
            "RECRUIT FREE",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = hudMonoFont
        )
    }

    /**
     * Both the icon and the text set hudGold explicitly, so they stay gold whatever content color
     * the enclosing button supplies.
     */
    internal val customAgentButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = hudGold)
        Spacer(Modifier.width(5.dp))
        Text(
            "CUSTOM AGENT",
            color = hudGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = hudMonoFont
        )
    }

    /**
     * This label has no icon and uses 10.sp, one step smaller than the 11.sp labels above.
     */
    internal val linkFreeAiKeysButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "LINK FREE AI KEYS",
            color = hudViolet,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = hudMonoFont
        )
    }

    /**
     * No color is set, so the text follows the enclosing button's content color.
     */
    internal val deployAgentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Deploy Agent", fontWeight = FontWeight.ExtraBold)
    }

    /**
     * hudTextSecondary makes this dismiss label recede next to the extra-bold confirm label.
     */
    internal val createAgentCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = hudTextSecondary)
    }

    /**
     * The title is a plain () -> Unit, not RowScope, so it fits slots that take a parameterless
     * composable.
     */
    internal val createAgentDialogTitle: @Composable () -> Unit = {
        Text(
            "Create Custom Free AI Agent",
            color = hudGold,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * The examples are hint text only. Nothing here checks the format of the input.
     */
    internal val agentCallsignFieldLabel: @Composable () -> Unit = {
        Text("Agent Callsign (e.g. ALPHA-9)")
    }

    internal val roleTitleFieldLabel: @Composable () -> Unit = {
        Text("Role Title (e.g. Solana Bounty Specialist)")
    }

    internal val missionPromptFieldLabel: @Composable () -> Unit = {
        Text("Mission Prompt / Focus")
    }

    internal val saveAiLinksButtonContent: @Composable RowScope.() -> Unit = {
        Text("Save AI Links", fontWeight = FontWeight.ExtraBold)
    }

    /**
     * The content matches the Cancel label above, but this is a separate instance.
     */
    internal val linkAiCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = hudTextSecondary)
    }

    /**
     * The violet title matches the violet key-link label.
     */
    internal val linkAiDialogTitle: @Composable () -> Unit = {
        Text(
            "Link Free External AI Brains",
            color = hudViolet,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * These three labels only name the key fields. Input handling happens wherever the fields are
     * built.
     */
    internal val groqKeyFieldLabel: @Composable () -> Unit = {
        Text("Groq API Key (Free LPU)")
    }

    internal val geminiKeyFieldLabel: @Composable () -> Unit = {
        Text("Gemini AI Studio Key (Free)")
    }

    internal val openRouterKeyFieldLabel: @Composable () -> Unit = {
        Text("OpenRouter Key (:free models)")
    }
}
