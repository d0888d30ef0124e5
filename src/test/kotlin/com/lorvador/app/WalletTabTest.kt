/*
 * Robolectric Compose tests that drive MainActivity's WALLET and INCOME tabs through AppTestRule,
 * while the app's web calls go to the local HTTPS server that StandIn.ensureStarted launches. Each
 * test starts the app and taps and types through semantics nodes. It passes the owner PIN dialog
 * with passGate before any sensitive action completes, then polls the view model's uiState with
 * await instead of relying on the screen alone. Nothing here calls /stub/reset, so balances funded
 * by one test stay on the server for the tests that run after it.
 */
package com.lorvador.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.data.remote.OwnerNetworkMonitor
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class WalletTabTest {
    companion object {
        /**
         * Runs once per class, before any test makes a network call; ensureStarted returns early
         * when it already started a server and ignores a taken port, so several classes may call
         * it.
         */
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = AppTestRule()

    @Test
    fun savedFirewallCapShowsInTheVetoOfTheNextScan() {
        rule.launch()
        rule.onNodeWithText("WALLET").performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Max Upfront Cost Per Task", substring = true))
        // Takes the first node with a SetProgress action and sets it to 1f; the veto text awaited
        // below reads "$1.00", so this relies on that first slider being the cap slider.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        rule.onNodeWithText("INCOME").performClick()
        rule.onNodeWithContentDescription("Refresh Web Search").performClick()
        // The scan runs in the background, so up to 20 s is allowed for a clickable VETOED entry;
        // onAllNodes keeps the wait from failing while none or several exist.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("VETOED") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("VETOED") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText("exceeds max single-swap cap ($1.00)", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * The standard BIP-39 twelve-word test phrase; its last word carries the checksum, so
     * replacing "about" by "abandon" gives a phrase that fails validation.
     */
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    /**
     * onNodeWithText needs exactly one match, so this throws when the label is missing or
     * repeated; the click action is invoked directly rather than through a touch.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun createAWalletAndSeeItsAddress() {
        val vm = rule.startOnWalletTab()
        // A wallet already exists once the app starts; its address is kept so the generated wallet
        // is recognised by a changed address.
        val first = vm.await("wallet") { it.walletState.info != null }.walletState.info!!.publicAddress
        click("IMPORT WALLET")
        rule.awaitShown(hasText("Generate Encrypted Wallet"))
        click("Generate Encrypted Wallet")
        rule.passGate(SensitiveAction.EXPORT_BACKUP)
        val created = vm.await("new wallet") { it.walletState.info?.publicAddress != first }.walletState.info!!.publicAddress
        rule.onNodeWithText(created).assertExists()
    }

    /** Types [secret] into the import dialog and passes the replace-wallet gate. */
    private fun importThroughDialog(secret: String) {
        click("IMPORT WALLET")
        rule.awaitShown(hasSetTextAction())
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextReplacement(secret)
        rule.onNodeWithText("Encrypt & Import").performClick()
        rule.passGate(SensitiveAction.EXPORT_BACKUP)
    }

    @Test
    fun importAKnownPhraseAndRefuseInvalidOnes() {
        val vm = rule.startOnWalletTab()
        importThroughDialog(phrase)
        val known = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"
        vm.await("import") { it.walletState.info?.publicAddress == known }
        rule.onNodeWithText(known).assertExists()
        // The banner is the only sign of refusal; the final assert then checks that neither
        // refused import replaced the known wallet.
        importThroughDialog(phrase.replace("about", "abandon"))
        vm.await("phrase refused") { it.statusBanner == "Invalid BIP-39 recovery phrase." }
        importThroughDialog("3yZe7d")
        vm.await("key refused") { it.statusBanner?.startsWith("Invalid Solana private key length") == true }
        assertEquals(known, vm.uiState.value.walletState.info!!.publicAddress)
    }

    @Test
    fun fundedWalletSendsSolAfterThePinAndTheLedgerShowsIt() {
        val vm = rule.startOnWalletTab()
        vm.importSolanaWallet(phrase)
        val address = vm.uiState.value.walletState.info!!.publicAddress
        // 500,000,000 lamports is 0.5 SOL, the threshold awaited below.
        fund("""{"address":"$address","lamports":500000000}""")
        vm.refreshWalletBalance(silent = true)
        vm.await("balance") { (it.walletState.onChainBalanceSol ?: 0.0) >= 0.5 }
        click("SEND SOL")
        rule.awaitShown(hasSetTextAction())
        // The dialog's first text field is the recipient and the second the amount; the test
        // depends on that order.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("6Czdtsi2MshMBupK2GwJKP46fsmwXoWwmpUYUpGRPq6d")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("0.1")
        rule.onNodeWithText("SEND").performClick()
        // Checked before the gate: tapping SEND alone must not start the transfer.
        assertNull(vm.uiState.value.walletState.lastTransferSignature)
        rule.passGate(SensitiveAction.SEND_SOL)
        val sent = vm.await("transfer") { it.walletState.lastTransferSignature != null }
        // first throws if no ledger entry carries the new signature, so this also asserts that the
        // transfer was recorded.
        val entry = sent.transactions.first { it.txSignature == sent.walletState.lastTransferSignature }
        // performScrollToNode fails when no node matches, so the scroll doubles as the check that
        // the entry's title is shown.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(entry.title, substring = true))
    }

    @Test
    fun revealAfterThePinShowsThePhraseAndHideRemovesIt() {
        val vm = rule.startOnWalletTab()
        vm.importSolanaWallet(phrase)
        click("REVEAL SECRETS")
        rule.passGate(SensitiveAction.REVEAL_SECRETS)
        rule.onNodeWithText(phrase).assertExists()
        click("HIDE")
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText(phrase).fetchSemanticsNodes().size)
    }
}
