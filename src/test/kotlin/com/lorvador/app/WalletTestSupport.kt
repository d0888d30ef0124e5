package com.lorvador.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/** Starts the app, opens the WALLET tab and returns the view model the root composes with. */
internal fun ComposeTestRule.startOnWalletTab(): LorvaDorViewModel {
    lateinit var vm: LorvaDorViewModel
    ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[LorvaDorViewModel::class.java] }
    onNodeWithText("WALLET").performClick()
    return vm
}

/** Polls the view model's state in real time (the screen's clock stands still meanwhile). */
internal fun LorvaDorViewModel.await(what: String, done: (LorvaDorUiState) -> Boolean): LorvaDorUiState {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done(uiState.value)) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
    return uiState.value
}
