package com.lorvador.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The compose rule of every test that starts the app, so that each test starts from its own app: Robolectric
 * gives each test a new Application but the view-model factory keeps the first it saw, so the factory starts
 * anew; the activities a test launches are closed when it ends, and their view models with them.
 */
class AppTestRule private constructor(private val compose: ComposeTestRule) : ComposeTestRule by compose {
    constructor() : this(createEmptyComposeRule())

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            try {
                base.evaluate()
            } finally {
                scenarios.forEach { it.close() }
                scenarios.clear()
            }
        }
    }, description)
}

/** Starts the app and returns the view model its root composes with. */
internal fun AppTestRule.launchApp(): LorvaDorViewModel {
    lateinit var vm: LorvaDorViewModel
    launch().onActivity { vm = ViewModelProvider(it)[LorvaDorViewModel::class.java] }
    return vm
}

/** Waits until a node that [matcher] finds is shown, as a dialog is only some frames after the tap that opens it. */
internal fun ComposeTestRule.awaitShown(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Starts the app, opens the WALLET tab and returns the view model the root composes with. */
internal fun AppTestRule.startOnWalletTab(): LorvaDorViewModel {
    val vm = launchApp()
    onNodeWithText("WALLET").performClick()
    return vm
}

/** Answers the owner gate for [action] with a PIN (any six digits pass while no PIN is set). */
internal fun ComposeTestRule.passGate(action: SensitiveAction) {
    awaitShown(hasText(action.title))
    onNodeWithTag("owner_pin_challenge_input").performTextInput("123456")
    onNodeWithTag("owner_pin_verify_button").performClick()
}

/** Credits an account on the ledger stand-in; [body] names the address and lamports, or a mint and amount. */
internal fun fund(body: String) =
    OkHttpClient().newCall(Request.Builder().url("https://api.mainnet-beta.solana.com/stub/fund")
        .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { assertEquals(200, it.code) }

/** Polls the view model's state in real time (the screen's clock stands still meanwhile). */
internal fun LorvaDorViewModel.await(what: String, done: (LorvaDorUiState) -> Boolean): LorvaDorUiState {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done(uiState.value)) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
    return uiState.value
}
