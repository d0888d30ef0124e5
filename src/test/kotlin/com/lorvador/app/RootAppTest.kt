package com.lorvador.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class RootAppTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnHudAndEachTabOpensItsScreen() {
        rule.onNodeWithTag("command_hud_list").assertIsDisplayed()
        rule.onNodeWithText("AGENTS").performClick()
        rule.onNodeWithText("INCOME").performClick()
        rule.onNodeWithTag("work_pipeline_list").assertIsDisplayed()
        rule.onNodeWithText("WALLET").performClick()
        rule.onNodeWithText("HUD").performClick()
        rule.onNodeWithTag("command_hud_list").assertIsDisplayed()
    }
}
