/*
 * Checks signal broadcasting on the INCOME tab. A test post and a candidate post must both reach
 * the channel and the history, and a rescan must list candidates by descending score. The owner
 * monitor must show subscriber and run data. Each test launches the app, waits for the startup
 * sync and scans to settle and resets the broadcast config. It then works the pipeline list by tag
 * and compares the view model state with the posts read back from /stub/state on the Telegram API
 * host.
 */
package com.lorvador.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class SignalBroadcastTest {
    companion object {
        /**
         * Saved as the Telegram settings of the broadcast; CHANNEL is also the key under which
         * posts are looked up in the state JSON.
         */
        const val TOKEN = "123456789:AAHstandInBotTokenForTests01"
        const val CHANNEL = "@example_radar"

        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = AppTestRule()
    private lateinit var vm: LorvaDorViewModel

    /** Launches the app, waits out the startup scans and opens the INCOME tab. */
    private fun start() {
        vm = rule.launchApp()
        // Waiting until the first sync has a timestamp and both scans are idle keeps a startup
        // scan from changing the candidates or state partway through a test.
        await { it.ownerNetworkSnapshot.lastSyncedAtMs > 0L && !it.isScanningWeb && !it.signalBroadcastState.isScanningSignals }
        // The sandbox keeps the saved config of an earlier test; each test starts unconfigured.
        vm.saveBroadcastConfig(BroadcastConfig())
        rule.onNodeWithText("INCOME").performClick()
    }

    /**
     * Polls the view model's current state for up to 30 seconds; the rule fails the test if the
     * condition never holds.
     */
    private fun await(done: (LorvaDorUiState) -> Boolean) = rule.waitUntil(30_000) { done(vm.uiState.value) }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun scrollTo(tag: String) = rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasTestTag(tag))

    // A snackbar can lie over a button, so the click goes to its action.
    private fun tap(tag: String) {
        scrollTo(tag)
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Copies the current config and changes only the two Telegram fields, so every other saved
     * setting is kept.
     */
    private fun saveTelegram() = vm.saveBroadcastConfig(vm.uiState.value.signalBroadcastState.config.copy(telegramBotToken = TOKEN, telegramChannelId = CHANNEL))

    /** The posts the Telegram stand-in holds for the channel. */
    private fun posts(): List<String> {
        val c = URL("https://api.telegram.org/stub/state").openConnection() as HttpsURLConnection
        // optJSONObject gives null when the channel has no entry yet, which counts as no posts.
        val chat = JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("telegram").optJSONObject(CHANNEL)
            ?: return emptyList()
        val list = chat.getJSONArray("posts")
        // Keeps only each post's text, in the order the array holds them, so last() is the newest
        // post.
        return List(list.length()) { list.getJSONObject(it).getString("text") }
    }

    @Test
    fun testPostAndCandidatePostReachTelegramAndTheHistory() {
        start()
        saveTelegram()
        // Baselines are taken before posting, so the checks below count only this test's posts.
        val before = posts().size
        val sent = vm.uiState.value.signalBroadcastState.totalPostsSent
        tap("broadcast_test_post_button")
        // The test post must reach the channel, making exactly one more post than before.
        rule.waitUntil(15_000) { posts().size == before + 1 }
        await { !it.signalBroadcastState.isPublishing && it.signalBroadcastState.history.isNotEmpty() }
        rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasText("TEST • ", substring = true))

        // The first candidate is the one whose Preview & Publish button is clicked below, so its
        // symbol must appear in the new post.
        val top = vm.uiState.value.signalBroadcastState.candidates.first()
        rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasText("Preview & Publish"))
        rule.onAllNodesWithText("Preview & Publish").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("broadcast_post_telegram_button").performClick()
        rule.waitUntil(15_000) { posts().size == before + 2 }
        assertTrue(posts().last().contains(top.symbol))
        // After both posts, the sent counter has risen by exactly one, and the last posted symbol
        // is that candidate's.
        await { !it.signalBroadcastState.isPublishing && it.signalBroadcastState.totalPostsSent == sent + 1 }
        assertEquals(top.symbol, vm.uiState.value.signalBroadcastState.lastPostedSymbol)
        rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasText("${top.symbol} • ", substring = true))
    }

    @Test
    fun rescanListsTheStandInsCandidatesInScoreOrder() {
        start()
        tap("broadcast_rescan_button")
        rule.waitUntil(15_000) { shown("live Solana breakout signals.") }
        val candidates = vm.uiState.value.signalBroadcastState.candidates
        assertTrue(candidates.size >= 2)
        // The list must equal its own descending sort, so scores never rise down the list;
        // sortedByDescending is stable, so ties keep their order and still compare equal.
        assertEquals(candidates.sortedByDescending { it.signalScore }, candidates)
        rule.onNodeWithText("${candidates.size} candidates by signal score").assertExists()
        // The last and lowest-scored candidate must also be reachable, shown with a dollar prefix;
        // the "$" is joined with + so it is not read as a string template.
        rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasText("$" + candidates.last().symbol))
    }

    @Test
    fun monitorShowsTheStandInsSubscribersAndRuns() {
        start()
        saveTelegram()
        tap("owner_monitor_save_button")
        // The wait covers the refresh after the save: it ends once 1240 subscribers are recorded
        // and the refresh flag is clear.
        await { it.ownerNetworkSnapshot.telegramSubscribers == 1240 && !it.ownerNetworkSnapshot.isRefreshing }
        scrollTo("owner_monitor_sync_button")
        rule.onNodeWithText("1240").assertExists()
        rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasText("Nightly Build"))
        // onFirst accepts the run name appearing in more than one node.
        rule.onAllNodesWithText("Signal Broadcaster #2").onFirst().assertExists()
        rule.onAllNodesWithText("Fee Sweeper #5").onFirst().assertExists()
    }
}
