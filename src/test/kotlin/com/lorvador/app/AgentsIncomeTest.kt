/*
 * Drives the app under Robolectric, partly by clicking Compose nodes found by text or test tag and
 * partly by calling the view model directly, then checks the resulting LorvaDorUiState. UI tests
 * start through rule.launchApp, which returns the view model behind the screen. The send and swap
 * tests build bare view models with newViewModel instead. Scans, wallet loads and transfers finish
 * asynchronously, so the tests wait on their results with await, which polls uiState until a
 * condition holds.
 */
package com.lorvador.app

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class AgentsIncomeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = AppTestRule()

    /**
     * Each view model made by newViewModel is kept here so that stopViewModels can cancel its
     * coroutine scope after the test; ones from rule.launchApp are not added.
     */
    private val created = mutableListOf<LorvaDorViewModel>()

    @After
    fun stopViewModels() = created.forEach { it.viewModelScope.cancel() }

    /**
     * Checks the condition against uiState every 50 ms and returns the state that satisfied it,
     * failing with the council state in the message once 30 seconds pass. Idle waits run only
     * while created is empty, which holds in the tests that use rule.launchApp, so the composition
     * catches up with each state; tests built on newViewModel skip them.
     */
    private fun LorvaDorViewModel.await(what: String, done: (LorvaDorUiState) -> Boolean): LorvaDorUiState {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done(uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what: ${uiState.value.multiAiCouncil}" }
            if (created.isEmpty()) rule.waitForIdle()
            Thread.sleep(50)
        }
        if (created.isEmpty()) rule.waitForIdle()
        return uiState.value
    }

    /**
     * Scrolls the lazy list with the given tag until a node whose text contains text is composed,
     * so that later lookups and clicks can find it.
     */
    private fun scrollTo(list: String, text: String) =
        rule.onNodeWithTag(list).performScrollToNode(hasText(text, substring = true))

    @Test
    fun recruitCustomAgentAndPauseResumeFromTheAgentsTab() {
        val vm = rule.launchApp()
        rule.onNodeWithText("AGENTS").performClick()
        // With n agents at the start, recruiting should show n + 1 in the header and creating a
        // custom agent n + 2; for example 4 agents become "5 AGENTS" and then "6 AGENTS".
        val n = vm.uiState.value.agents.size
        rule.onNodeWithTag("recruit_free_agent_button").performClick()
        rule.onNodeWithText("${n + 1} AGENTS").assertExists()
        // The new recruit is expected at the end of the list, and its row text starts with its
        // callsign followed by " • ".
        val recruit = vm.uiState.value.agents.last()
        scrollTo("agent_fleet_list", "${recruit.callsign} • ")

        rule.onNodeWithTag("agent_fleet_list").performScrollToNode(hasTestTag("create_custom_agent_button"))
        rule.onNodeWithTag("create_custom_agent_button").performClick()
        rule.onNodeWithTag("confirm_create_custom_agent").performClick()
        rule.onNodeWithText("${n + 2} AGENTS").assertExists()
        // The custom agent's callsign is expected to carry the new fleet size, as in SOL-BOT-6 for
        // a fleet of six.
        scrollTo("agent_fleet_list", "SOL-BOT-${n + 2} • ")

        val first = vm.uiState.value.agents.first()
        // The first HOLD UNIT button is taken to belong to the first agent, whose status is then
        // looked up by id.
        rule.onNodeWithTag("agent_fleet_list").performScrollToNode(hasText("HOLD UNIT"))
        rule.onAllNodesWithText("HOLD UNIT").onFirst().performClick()
        rule.waitForIdle()
        assertEquals(AgentStatus.PAUSED, vm.uiState.value.agents.first { it.id == first.id }.status)
        rule.onNodeWithText("RESUME UNIT").performClick()
        rule.waitForIdle()
        assertNotEquals(AgentStatus.PAUSED, vm.uiState.value.agents.first { it.id == first.id }.status)
        // No RESUME UNIT button may remain, so once the agent resumes no agent in the list is
        // paused.
        assertEquals(0, rule.onAllNodesWithText("RESUME UNIT").fetchSemanticsNodes().size)
    }

    @Test
    fun councilWithASavedKeyShowsTheStandInsVote() {
        val vm = rule.launchApp()
        rule.onNodeWithText("AGENTS").performClick()
        scrollTo("agent_fleet_list", "Connect Free AI Keys")
        rule.onNodeWithText("Connect Free AI Keys").performClick()
        rule.onNodeWithText("Groq API Key", substring = true).performTextInput("gsk_test_key")
        rule.onNodeWithText("Save Keys & Activate Council").performClick()
        rule.onNodeWithText("1/3 Free External AIs Linked", substring = true).assertExists()
        // The consult waits for the first scan so that the council has opportunities to vote on.
        vm.await("first scan") { it.opportunities.isNotEmpty() }
        scrollTo("agent_fleet_list", "CONSULT AIs NOW")
        // The "key saved" snackbar can lie over the button, so the click goes to its action.
        rule.onNodeWithText("CONSULT AIs NOW").performSemanticsAction(SemanticsActions.OnClick)
        // The wait needs more than one vote and a finished consult. The first vote must come from
        // the Groq provider and appear as a bullet line of provider, action and top symbol.
        val vote = vm.await("council votes") { it.multiAiCouncil.votes.size > 1 && !it.isConsultingAiCouncil }
            .multiAiCouncil.votes.first()
        assertEquals("Groq Llama-3.3-70B", vote.provider)
        rule.onNodeWithText("• ${vote.provider}: ${vote.action} -> ${vote.topSymbol}", substring = true).assertExists()
    }

    private fun newViewModel(): LorvaDorViewModel =
        LorvaDorViewModel(ApplicationProvider.getApplicationContext<Application>()).also { created += it }

    @Test
    fun sendBeyondTheBalanceEndsInTheFailureMessage() {
        val vm = newViewModel()
        val address = vm.await("wallet") { it.walletState.info != null }.walletState.info!!.publicAddress
        // This gives the new wallet 100000000 lamports, which is 0.1 SOL at 10^9 lamports per SOL,
        // so a 1.0 SOL send cannot be covered.
        fund("""{"address":"$address","lamports":100000000}""")
        vm.sendSolFromTreasury("6Czdtsi2MshMBupK2GwJKP46fsmwXoWwmpUYUpGRPq6d", 1.0)
        // The wait ends only once sending has stopped and the banner holds the same text as
        // lastTransferMessage, so the asserts read the finished result.
        val s = vm.await("send result") { !it.walletState.isSending && it.statusBanner != null && it.statusBanner == it.walletState.lastTransferMessage }
        assertEquals("Insufficient SOL. Keep a small reserve for priority fees.", s.statusBanner)
        assertEquals(s.statusBanner, s.walletState.lastTransferMessage)
        assertNull(s.walletState.lastTransferSignature)
    }

    @Test
    fun swapTheLedgerRefusesEndsInTheFailureMessage() {
        val tokenOnly = newViewModel()
        val tokenAddress = tokenOnly.await("wallet") { it.walletState.info != null }.walletState.info!!.publicAddress
        // This wallet is funded with 5000000 units of one mint and no lamports. The silent refresh
        // then loads heldAssets, which should hold exactly that one token.
        fund("""{"address":"$tokenAddress","mint":"JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN","amount":5000000}""")
        tokenOnly.refreshWalletBalance(silent = true)
        val asset = tokenOnly.await("held token") { it.walletState.heldAssets.isNotEmpty() }.walletState.heldAssets.single()
        tokenOnly.convertHeldAssetToSol(asset)
        // The expected banner is the simulation error text itself. No LIVE_SWAP_TO_SOL transaction
        // may be recorded for the failed convert.
        val s = tokenOnly.await("convert result") { !it.walletState.isSwappingOnChain && it.statusBanner != null && it.statusBanner == it.walletState.lastTransferMessage }
        assertEquals("Transaction simulation failed: Attempt to debit an account but found no record of a prior credit.", s.statusBanner)
        assertEquals(s.statusBanner, s.walletState.lastTransferMessage)
        assertNull(s.walletState.lastTransferSignature)
        assertTrue(s.transactions.none { it.type == "LIVE_SWAP_TO_SOL" })
    }

    @Test
    fun scanListsTheStandInsRoutesVetoesTheUnsafeOneAndAPaperRunMovesTheBalance() {
        val vm = rule.launchApp()
        rule.onNodeWithText("INCOME").performClick()
        // The scan must have produced opportunities and finished before the vetoed PYTH route is
        // checked; its veto reason must mention its risk score.
        val scanned = vm.await("scan") { it.opportunities.isNotEmpty() && !it.isScanningWeb }
        val vetoed = scanned.opportunities.first { it.tokenSymbol == "PYTH" }
        assertEquals(OpportunityStatus.VETOED, vetoed.status)
        assertTrue(vetoed.vetoReason!!.contains("Risk score"))
        scrollTo("work_pipeline_list", vetoed.title)
        rule.onAllNodesWithText(OpportunityStatus.VETOED.name).onFirst().assertExists()

        val before = scanned.paperMetrics.currentPaperBalanceUsd
        rule.onNodeWithTag("work_pipeline_list").performScrollToNode(hasText("PAPER SIM"))
        // Clicking the first PAPER SIM action through its semantics OnClick runs one paper trade.
        // The wait ends when the paper balance differs from its value before the click, and the
        // first transaction is then expected to be a PAPER_ one.
        rule.onAllNodesWithText("PAPER SIM").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        val after = vm.await("paper run") { it.paperMetrics.currentPaperBalanceUsd != before }
        assertTrue(after.transactions.first().type.startsWith("PAPER_"))
    }

    @Test
    fun liveSwapAsksForThePinThenShowsTheConfirmedSignature() {
        val vm = rule.launchApp()
        val address = vm.await("wallet") { it.walletState.info != null }.walletState.info!!.publicAddress
        fund("""{"address":"$address","lamports":500000000}""")
        vm.refreshWalletBalance(silent = true)
        // 500000000 lamports is 0.5 SOL, so this wait for more than 0.4 SOL passes once the
        // refresh sees the funding. It also waits for a finished scan.
        vm.await("balance and scan") { (it.walletState.onChainBalanceSol ?: 0.0) > 0.4 && !it.isScanningWeb && it.opportunities.isNotEmpty() }
        vm.switchExecutionMode(ExecutionMode.LIVE_AUTONOMOUS)
        rule.onNodeWithText("INCOME").performClick()
        // The first route the firewall did not veto is opened from the pipeline list for the live
        // swap.
        val route = vm.uiState.value.opportunities.first { it.status != OpportunityStatus.VETOED }
        scrollTo("work_pipeline_list", route.title)
        rule.onNodeWithText(route.title, substring = true).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Swap ${formatUsd(route.estimatedCostUsd)} SOL -> ${route.tokenSymbol}").performClick()
        // The swap button names the route's cost and token. Clicking it must not yet produce a
        // signature, since the swap only goes ahead after the gate for EXECUTE_LIVE_SWAP is passed
        // on the next line.
        assertNull(vm.uiState.value.walletState.lastTransferSignature)
        rule.passGate(SensitiveAction.EXECUTE_LIVE_SWAP)
        val done = vm.await("swap") { it.walletState.lastTransferSignature != null && !it.walletState.isSwappingOnChain }
        // The confirmation message embeds the first 16 characters of the signature followed by
        // three dots, and the route must move to APPROVED_LIVE.
        assertEquals("Confirmed on-chain! Sig: ${done.walletState.lastTransferSignature!!.take(16)}...", done.walletState.lastTransferMessage)
        assertEquals(OpportunityStatus.APPROVED_LIVE, done.opportunities.first { it.id == route.id }.status)
        // After the detail is closed, the same message must also appear on the WALLET tab.
        rule.onNodeWithText("CLOSE").performClick()
        rule.onNodeWithText("WALLET").performClick()
        rule.onNodeWithText(done.walletState.lastTransferMessage!!).assertExists()
    }
}
