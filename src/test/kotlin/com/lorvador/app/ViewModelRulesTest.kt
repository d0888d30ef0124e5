/*
 * Tests LorvaDorViewModel rules directly, without any screen. It covers the persistence of agents,
 * mode and live metrics, a stored wallet secret that cannot be decrypted, firewall vetoes in paper
 * runs, and the limit of the agent catalogue. It also covers clearing paper data on the switch to
 * live and the clamps on a paper reset. Each view model comes from newViewModel() so that @After
 * can cancel its coroutine scope. fundedViewModel() adds a 0.5 SOL receipt for the tests of live
 * mode.
 */
package com.lorvador.app

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    /**
     * Every view model a test makes, kept so that their scopes can be cancelled once the test
     * ends.
     */
    private val created = mutableListOf<LorvaDorViewModel>()

    private fun newViewModel() =
        LorvaDorViewModel(ApplicationProvider.getApplicationContext<Application>()).also { created += it }

    @After
    fun stopViewModels() = created.forEach { it.viewModelScope.cancel() }

    /** A view model whose wallet the stand-in has credited with 0.5 SOL, seen by a refresh as a receipt. */
    private fun fundedViewModel(): LorvaDorViewModel {
        val vm = newViewModel()
        vm.await("first balance") { it.walletState.onChainBalanceSol != null }
        val address = vm.uiState.value.walletState.info!!.publicAddress
        // 500,000,000 lamports is 0.5 SOL, at 10^9 lamports per SOL; the silent refresh below
        // reads the new balance.
        fund("""{"address":"$address","lamports":500000000}""")
        vm.refreshWalletBalance(silent = true)
        vm.await("funded balance") { it.walletState.onChainBalanceSol == 0.5 }
        return vm
    }

    @Test
    fun agentsModeAndLiveStateSavedByOneViewModelComeBackInTheNext() {
        val first = fundedViewModel()
        // Agents, pause state and mode changed here must all be saved so that a fresh view model
        // loads them.
        first.recruitNextFreeAgent(IncomeDivision.SOLANA_QUANT_SWAPS)
        first.createCustomAgent("scout", "Dip scout", IncomeDivision.SOLANA_STABLE_SHIELD, "Watch USDC")
        first.toggleAgentPause("ag_lst_1")
        first.switchExecutionMode(ExecutionMode.LIVE_AUTONOMOUS)
        val saved = first.uiState.value
        // The live baseline records the 0.5 SOL balance held at the moment of the switch.
        assertEquals(0.5, saved.liveVaultMetrics.baselineSolAtSwitch, 0.0)

        // A second view model over the same application must read back what the first saved.
        val restored = newViewModel().uiState.value
        assertEquals(ExecutionMode.LIVE_AUTONOMOUS, restored.executionMode)
        assertEquals(saved.liveVaultMetrics, restored.liveVaultMetrics)
        // Agents are compared with lastActionSummary and createdAtMs blanked, so only those two
        // fields may differ after a reload.
        val kept = { s: LorvaDorUiState -> s.agents.map { it.copy(lastActionSummary = "", createdAtMs = 0L) } }
        assertEquals(kept(saved), kept(restored))
        assertEquals(AgentStatus.PAUSED, restored.agents.first { it.id == "ag_lst_1" }.status)
        assertEquals(5, restored.agents.size)
    }

    @Test
    fun aStoredWalletItCannotDecryptNowIsKeptAndAnUnconfirmedSignatureFails() {
        val address = newViewModel().uiState.value.walletState.info!!.publicAddress
        val wallet = SolanaTreasuryManager(ApplicationProvider.getApplicationContext())
        // A Keystore-encrypted secret, as a device leaves it, read here where the Keystore is out of reach.
        wallet.prefs.edit().putString("enc_secret", "GCM:AAAA:AAAA").commit()
        // The stored wallet is kept: the next view model shows the same address, and the secret
        // stays in preferences exactly as written.
        assertEquals(address, newViewModel().uiState.value.walletState.info!!.publicAddress)
        assertEquals("GCM:AAAA:AAAA", wallet.prefs.getString("enc_secret", null))
        val rpc = SolanaTreasuryManager.SOLANA_RPC_ENDPOINTS.first()
        // A signature of 64 '1' characters, polled for 1.5 seconds, must end in a failure rather
        // than a reported confirmation.
        assertTrue(runCatching { wallet.awaitTransactionConfirmation(rpc, "1".repeat(64), 1_500L) }.isFailure)
    }

    @Test
    fun vetoedOpportunityIsRefusedByThePaperRunWithTheFirewallsReason() {
        val vm = newViewModel()
        vm.await("first scan") { it.opportunities.isNotEmpty() }
        // A minimum score of 100 makes the rescan veto every opportunity; the wait requires all of
        // them VETOED, and one with a LOW_EDGE_VETO reason is picked.
        vm.updateFirewallConfig(vm.uiState.value.firewallConfig.copy(minRoiScoreRequired = 100))
        vm.scanAllWebOpportunities(silent = true)
        val before = vm.await("rescan under the raised edge floor") { s ->
            s.opportunities.isNotEmpty() && s.opportunities.all { it.status == OpportunityStatus.VETOED }
        }
        val vetoed = before.opportunities.first { it.vetoReason!!.startsWith("LOW_EDGE_VETO: ") }

        // Running a vetoed opportunity only sets a banner quoting its veto reason: the metrics are
        // unchanged, no transaction is logged and the status stays VETOED.
        vm.executeOpportunityInPaper(vetoed.id)
        val after = vm.uiState.value
        assertEquals("Blocked by APEX-01 Veto Firewall: ${vetoed.vetoReason}", after.statusBanner)
        assertEquals(before.paperMetrics, after.paperMetrics)
        assertTrue(after.transactions.isEmpty())
        assertEquals(OpportunityStatus.VETOED, after.opportunities.first { it.id == vetoed.id }.status)
    }

    @Test
    fun recruitingPastTheCatalogueSaysSo() {
        val vm = newViewModel()
        // 21 recruits bring the fleet to 24 distinct ids; one more call, even for a named
        // division, adds nothing and reports that the catalogue is exhausted.
        repeat(21) { vm.recruitNextFreeAgent() }
        assertEquals(24, vm.uiState.value.agents.map { it.id }.toSet().size)
        vm.recruitNextFreeAgent(IncomeDivision.SOLANA_QUANT_SWAPS)
        assertEquals(24, vm.uiState.value.agents.size)
        assertEquals("All 24 on-chain Solana specialist agents recruited! Create a Custom Agent anytime.",
            vm.uiState.value.statusBanner)
    }

    @Test
    fun switchingToLiveClearsPaperPnlAndKeepsOnlyLiveTransactions() {
        val vm = fundedViewModel()
        // A vetoed opportunity would be refused, so the run uses the first one that is not vetoed.
        val opp = vm.await("first scan") { s -> s.opportunities.any { it.status != OpportunityStatus.VETOED } }
            .opportunities.first { it.status != OpportunityStatus.VETOED }
        vm.executeOpportunityInPaper(opp.id)
        val paper = vm.uiState.value
        assertTrue(paper.paperMetrics.totalAttempts == 1 && paper.paperMetrics.netProfitUsd != 0.0)
        // Before the switch, the log mixes the paper run with the live SOL_RECEIVE from funding.
        assertEquals(setOf(ExecutionMode.PAPER_SIMULATION, ExecutionMode.LIVE_AUTONOMOUS), paper.transactions.map { it.mode }.toSet())

        // Going live zeroes the paper metrics and drops paper transactions, keeping the live ones
        // in order, which here is just the receipt.
        vm.switchExecutionMode(ExecutionMode.LIVE_AUTONOMOUS)
        val live = vm.uiState.value
        assertEquals(0.0, live.paperMetrics.netProfitUsd, 0.0)
        assertEquals(0, live.paperMetrics.totalAttempts)
        assertEquals(paper.transactions.filter { it.mode == ExecutionMode.LIVE_AUTONOMOUS }, live.transactions)
        assertEquals("SOL_RECEIVE", live.transactions.single().type)
    }

    @Test
    fun paperResetClampsTheBudgetAndTheTaskCap() {
        val vm = newViewModel()
        // A budget of 1 is raised to 5, which is also the balance; the goal of 1 becomes 10 and
        // the task cap 2.0.
        vm.resetPaperSimulation(startupBudgetUsd = 1.0, goalUsd = 1.0)
        var s = vm.uiState.value
        assertEquals(listOf(5.0, 5.0, 10.0, 2.0), listOf(s.paperMetrics.startingBudgetUsd,
            s.paperMetrics.currentPaperBalanceUsd, s.paperMetrics.targetGoalUsd, s.firewallConfig.maxSingleTaskCostUsd))
        // A budget of 20 gives a 5.4 task cap, compared within 1e-9 to allow for floating-point
        // rounding.
        vm.resetPaperSimulation(startupBudgetUsd = 20.0)
        assertEquals(5.4, vm.uiState.value.firewallConfig.maxSingleTaskCostUsd, 1e-9)
        // A budget of 1e9 is cut to 100000; the zero goal becomes 200000 and the task cap stops at
        // 25.
        vm.resetPaperSimulation(startupBudgetUsd = 1e9, goalUsd = 0.0)
        s = vm.uiState.value
        assertEquals(listOf(100000.0, 200000.0, 25.0), listOf(s.paperMetrics.startingBudgetUsd,
            s.paperMetrics.targetGoalUsd, s.firewallConfig.maxSingleTaskCostUsd))
    }
}
