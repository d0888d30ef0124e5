package com.lorvador.app.ui.viewmodel

import com.lorvador.app.data.remote.BroadcastConfig
import kotlinx.coroutines.flow.update

/**
 * Sends a single connection-test post through
 * [com.lorvador.app.data.remote.AffiliateSignalBroadcaster.sendConnectionTestPost].
 *
 * When `draftConfig` is non-null it is saved via `saveConfig()` first and the saved config is
 * tested. When `null`, the previously saved config is loaded and tested.
 *
 * The broadcast state is flagged as testing while the post is in flight; afterwards the history
 * is reloaded and the outcome is shown as status text and toast.
 */
internal suspend fun LorvaDorViewModel.sendBroadcastTestPostNowBody(
    draftConfig: BroadcastConfig?
) {
    // The config that is saved is the one tested, so a successful test always matches what is
    // persisted.
    val activeCfg = if (draftConfig != null) {
        signalBroadcaster.saveConfig(draftConfig)
    } else {
        signalBroadcaster.loadConfig()
    }

    // currentConfig is set before the post goes out, so the UI shows the config under test while
    // isTesting is true.
    _uiState.update { it.copy(signalBroadcastState = it.signalBroadcastState.copy(isTesting = true, currentConfig = activeCfg)) }

    val outcome = signalBroadcaster.sendConnectionTestPost(activeCfg)

    // History is reloaded on both outcomes, after the send, so the new test entry appears in the
    // list.
    outcome
        .onSuccess { entry ->
            _uiState.update {
                // On success, errorMessage is overwritten with the entry's detail, which clears
                // any earlier failure text.
                it.copy(
                    signalBroadcastState = it.signalBroadcastState.copy(
                        isTesting = false,
                        recentHistory = signalBroadcaster.loadHistory(),
                        errorMessage = entry.detail,
                    ),
                    toastMessage = "Test post delivered to ${activeCfg.telegramChannelId}!",
                )
            }
        }
        .onFailure { throwable ->
            val msg = throwable.localizedMessage ?: "Telegram test post failed."
            // The fallback covers a throwable with a null localizedMessage, so the status and
            // toast are never blank.
            _uiState.update {
                it.copy(
                    signalBroadcastState = it.signalBroadcastState.copy(
                        isTesting = false,
                        recentHistory = signalBroadcaster.loadHistory(),
                        errorMessage = msg,
                    ),
                    toastMessage = msg,
                )
            }
        }
}
