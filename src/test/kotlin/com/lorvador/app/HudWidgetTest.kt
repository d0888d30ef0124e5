/*
 * Drives the command HUD of MainActivity through the Compose test rule and checks three things.
 * The autopilot switch starts paper cycles and stops them. The pin-widget button adds a widget
 * only where the launcher supports pinning. A bug report is saved to a file with a private key
 * redacted. The helpers read the view model state from the running activity and scroll the lazy
 * HUD list before each tap, since the target may be off screen.
 */
package com.lorvador.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import com.lorvador.app.widget.LorvaDorWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.StandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HudWidgetTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = AppTestRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * ViewModelProvider keyed on the activity returns the same LorvaDorViewModel the screen uses;
     * onActivity runs the block before returning, so s is set by the time it is read.
     */
    private fun state(): LorvaDorUiState {
        lateinit var s: LorvaDorUiState
        scenario.onActivity { s = ViewModelProvider(it)[LorvaDorViewModel::class.java].uiState.value }
        return s
    }

    /** Starts the app and waits for the startup scan, since a paper cycle needs an opportunity. */
    private fun start() {
        scenario = rule.launch()
        rule.waitUntil(20_000) { state().opportunities.isNotEmpty() }
    }

    /**
     * The HUD list is lazy, so the target is scrolled into composition before it can be found and
     * clicked; waitForIdle lets the click's recomposition settle.
     */
    private fun tap(tag: String) {
        rule.onNodeWithTag("command_hud_list").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    /**
     * Searches the unmerged tree with substring matching, so text that is part of a longer line or
     * a merged node still counts.
     */
    private fun shown(text: String) =
        rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun autoPilotRunsCyclesUntilSwitchedOff() {
        start()
        tap("hud_autopilot_switch")
        // Two finished cycles show the switch keeps running; a balance still exactly 15.0 would
        // mean no cycle changed it.
        rule.waitUntil(20_000) { state().headAgentBriefing.autonomyCycleCount >= 2 }
        assertNotEquals(15.0, state().paperMetrics.currentPaperBalanceUsd, 0.0)
        tap("hud_autopilot_switch")
        val cycles = state().headAgentBriefing.autonomyCycleCount
        // The count shown in the HUD must match the view model's count read just after switching
        // off.
        rule.onNodeWithTag("command_hud_list").performScrollToNode(hasText("Cycles $cycles", substring = true))
        assertTrue(shown("Cycles $cycles"))
        // No new cycle during seven seconds is the evidence that switching off stopped the loop.
        Thread.sleep(7_000)
        rule.waitForIdle()
        assertEquals(cycles, state().headAgentBriefing.autonomyCycleCount)
    }

    @Test
    fun pinButtonAsksTheLauncherWhereSupportedAndSaysSoWhereNot() {
        val provider = ComponentName(app, LorvaDorWidgetProvider::class.java)
        start()
        lateinit var manager: AppWidgetManager
        scenario.onActivity { manager = AppWidgetManager.getInstance(it) }
        // With pinning reported as supported, one tap must leave exactly one widget id for the
        // provider.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        tap("hud_pin_widget_button")
        assertEquals(1, manager.getAppWidgetIds(provider).size)
        // Once pinning is unsupported, the tap must show the message and add no second widget.
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        tap("hud_pin_widget_button")
        rule.waitUntil(5_000) { shown("This launcher cannot pin widgets") }
        assertEquals(1, manager.getAppWidgetIds(provider).size)
    }

    @Test
    fun bugReportLandsInTheFileWithThePrivateKeyRedacted() {
        // This is 3 + 25 × 3 = 78 characters typed inside the message; the report must hold the
        // redaction marker in its place and never the raw string.
        val key = "3xQ" + "abcdefghijkmnopqrstuvwxyz".repeat(3)
        // Launched without start(), since the report does not need the startup scan.
        rule.launch()
        rule.onNodeWithTag("capital_report_bug_button").performClick()
        // onNode needs exactly one match, so this also checks that the dialog has a single text
        // field.
        rule.onNode(hasSetTextAction()).performTextInput("Swap froze; my key is $key")
        rule.onNodeWithText("Save + Copy").performClick()
        // fetchSemanticsNode throws if the confirmation is absent, so saving must have finished
        // before the file is read.
        rule.onNodeWithText("Saved to BUG_REPORT.md", substring = true).fetchSemanticsNode()
        val report = File(app.filesDir, "BUG_REPORT.md").readText()
        assertTrue(report.contains("Swap froze; my key is [REDACTED_PRIVKEY]"))
        assertTrue(report.contains("Mode: "))
        assertFalse(report.contains(key))
    }
}
