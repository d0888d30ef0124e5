/*
 * Exercises MainActivity at the app level. It covers the secure window flag and tab navigation,
 * the owner-vault lock opened by PIN and by biometrics, a mode switch that requires the PIN, and
 * the AI support chat. start() can store an owner PIN in OwnerSecurityVault before launch, and the
 * app then opens on the unlock screen. enterPin() types and verifies a PIN, and switchMode()
 * scrolls to the mode button and taps it.
 */
package com.lorvador.app

import android.view.WindowManager
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.security.OwnerSecurityVault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class RootAppTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = AppTestRule()

    /**
     * The PIN must be stored before launch for the lock screen to appear; without one, the tab
     * test shows the app opening straight onto the HUD.
     */
    private fun start(pin: String? = null): ActivityScenario<MainActivity> {
        if (pin != null) OwnerSecurityVault(ApplicationProvider.getApplicationContext()).setOwnerPin(pin)
        return rule.launch()
    }

    private fun enterPin(pin: String) {
        // performTextInput adds to whatever the field already holds, which is why the wrong-PIN
        // test clears the field before retrying.
        rule.onNodeWithTag("owner_pin_challenge_input").performTextInput(pin)
        rule.onNodeWithTag("owner_pin_verify_button").performClick()
        rule.waitForIdle()
    }

    private fun switchMode() {
        // The mode button sits in the lazy HUD list, so it is scrolled into composition first.
        rule.onNodeWithTag("command_hud_list").performScrollToNode(hasTestTag("hud_mode_switch_button"))
        rule.onNodeWithTag("hud_mode_switch_button").performClick()
    }

    @Test
    fun opensOnHudAndEachTabOpensItsScreen() {
        start().onActivity { activity ->
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        }
        // Each tab is identified by a tag that only its own screen carries; HUD is checked again
        // at the end to show the way back works.
        rule.onNodeWithTag("command_hud_list").assertIsDisplayed()
        rule.onNodeWithText("AGENTS").performClick()
        rule.onNodeWithTag("agent_fleet_list").assertIsDisplayed()
        rule.onNodeWithText("INCOME").performClick()
        rule.onNodeWithTag("work_pipeline_list").assertIsDisplayed()
        rule.onNodeWithText("WALLET").performClick()
        rule.onNodeWithTag("wallet_send_sol_button").assertIsDisplayed()
        rule.onNodeWithText("HUD").performClick()
        rule.onNodeWithTag("command_hud_list").assertIsDisplayed()
    }

    @Test
    fun lockedVaultRefusesWrongPinAndOpensWithTheRightOne() {
        start(pin = "246810")
        rule.onNodeWithText("Unlock LorvaDor Owner Vault").assertIsDisplayed()
        enterPin("111111")
        // A wrong PIN shows a numbered attempt message, and the first failure is numbered 1.
        rule.onNodeWithText("Invalid PIN attempt (#1)").assertIsDisplayed()
        // Cleared so the correct digits are not appended to the wrong ones.
        rule.onNodeWithTag("owner_pin_challenge_input").performTextClearance()
        enterPin("246810")
        // No node may still carry the unlock title once the right PIN has been verified.
        assertEquals(0, rule.onAllNodesWithText("Unlock LorvaDor Owner Vault").fetchSemanticsNodes().size)
        rule.onNodeWithTag("command_hud_list").assertIsDisplayed()
    }

    @Test
    fun biometricUnlockOpensTheVault() {
        start(pin = "246810")
        rule.onNodeWithText("Biometric unlock").performClick()
        rule.waitForIdle()
        // The button must have opened a BiometricPrompt session, which the shadow then completes
        // as a successful authentication.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("Unlock LorvaDor Owner Vault").fetchSemanticsNodes().size)
    }

    @Test
    fun gatedActionRunsOnlyAfterThePin() {
        start(pin = "246810")
        // Unlocks at launch first, so the next PIN prompt can come only from the mode switch.
        enterPin("246810")
        val toLive = "SWITCH TO ${ExecutionMode.LIVE_AUTONOMOUS.badge}"
        switchMode()
        // Asking to go live opens this prompt; Cancel must leave the mode as it was, so the button
        // still offers the live switch.
        rule.onNodeWithText("Switch to Live SOL Vault").assertIsDisplayed()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(toLive).assertIsDisplayed()
        switchMode()
        // The same switch answered with the PIN takes effect: the button now offers the way back
        // to paper.
        enterPin("246810")
        rule.onNodeWithText("SWITCH TO ${ExecutionMode.PAPER_SIMULATION.badge}").assertIsDisplayed()
    }

    @Test
    fun supportQuestionGetsAnAnswerAndABlankOneAddsNothing() {
        start()
        rule.onNodeWithTag("capital_ai_support_button").performClick()
        // Counts reply labels before a blank send; an unchanged count afterwards shows the blank
        // message produced no reply.
        val before = rule.onAllNodesWithText("LORVADOR AI").fetchSemanticsNodes().size
        rule.onNodeWithTag("ai_support_send_button").performClick()
        rule.waitForIdle()
        assertEquals(before, rule.onAllNodesWithText("LORVADOR AI").fetchSemanticsNodes().size)
        rule.onNodeWithTag("ai_support_input").performTextInput("Where is my recovery phrase?")
        rule.onNodeWithTag("ai_support_send_button").performClick()
        // The phrase is matched as a substring because it sits inside a longer answer; the reply
        // has up to ten seconds to appear.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("NEVER share them", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("ai_support_input").performTextInput("How do I withdraw my funds?")
        // The longer chat pushes the input row below the window's edge here, so the send is a semantics click.
        rule.onNodeWithTag("ai_support_send_button").performSemanticsAction(SemanticsActions.OnClick)
        // The chat is found as the scrollable node that already holds the first answer, so the
        // scroll below searches that list.
        val chat = hasScrollToIndexAction() and hasAnyDescendant(hasText("NEVER share them", substring = true))
        // performScrollToNode throws while the second answer is not yet in the list; runCatching
        // turns that into false, so waitUntil retries until it appears or ten seconds pass.
        rule.waitUntil(10_000) { runCatching { rule.onNode(chat).performScrollToNode(hasText("To withdraw anytime", substring = true)) }.isSuccess }
    }
}
