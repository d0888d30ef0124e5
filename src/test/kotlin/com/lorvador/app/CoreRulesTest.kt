/*
 * Checks the app's core rules without a screen: Ed25519 keys and signatures from SolanaCrypto,
 * Base58 address handling, a signed SOL transfer's byte layout, the PIN vault's lockout schedule,
 * the order of the veto firewall's rules, paper-trade accounting, and that the R class matches the
 * resource table.
 */
package com.lorvador.app

import android.util.Base64
import android.view.LayoutInflater
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.AiWorkerAgent
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.model.PaperSimulationMetrics
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.data.security.OwnerSecurityVault
import com.lorvador.app.data.wallet.SolanaCrypto
import com.lorvador.app.engine.LorvaDorEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * Turns each pair of hex digits into one byte; values above 7f become negative bytes through
     * toByte, which is how Kotlin stores them.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // RFC 8032 §7.1, test 1
    private val seed = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")

    @Test
    fun ed25519SignatureVerifiesAndAChangedMessageDoesNot() {
        // derivePublicKey and sign must reproduce the RFC's public key and its signature of the
        // empty message. The changed amount then shows that verify rejects a signature over
        // different bytes.
        val pub = SolanaCrypto.derivePublicKey(seed)
        assertArrayEquals(hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"), pub)
        assertArrayEquals(
            hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"),
            SolanaCrypto.sign(seed, ByteArray(0))
        )
        val msg = "withdraw 1 SOL".toByteArray()
        val sig = SolanaCrypto.sign(seed, msg)
        assertTrue(SolanaCrypto.verify(pub, msg, sig))
        assertFalse(SolanaCrypto.verify(pub, "withdraw 9 SOL".toByteArray(), sig))
    }

    @Test
    fun base58RoundTripsAndRejectsInvalidAddresses() {
        assertEquals("1".repeat(32), SolanaCrypto.encodeBase58(SolanaCrypto.SYSTEM_PROGRAM_ID))
        // Two leading zero bytes check that leading zeros survive the round trip, since Base58
        // writes each one as a '1'.
        val bytes = byteArrayOf(0, 0) + SolanaCrypto.derivePublicKey(seed).copyOf(30)
        assertArrayEquals(bytes, SolanaCrypto.decodeBase58(SolanaCrypto.encodeBase58(bytes)))
        val addr = SolanaCrypto.encodeBase58(SolanaCrypto.derivePublicKey(seed))
        assertTrue(SolanaCrypto.isValidSolanaAddress(addr))
        assertFalse(SolanaCrypto.isValidSolanaAddress(addr.dropLast(1) + "0"))   // '0' is not Base58
        // An address one character short, or the Base58 form of 31 bytes, must be rejected.
        assertFalse(SolanaCrypto.isValidSolanaAddress(addr.take(31)))
        assertFalse(SolanaCrypto.isValidSolanaAddress(SolanaCrypto.encodeBase58(ByteArray(31) { 7 })))
    }

    @Test
    fun signedSolTransferCarriesASignatureThatVerifies() {
        val to = SolanaCrypto.encodeBase58(SolanaCrypto.derivePublicKey(ByteArray(32) { 1 }))
        val blockhash = SolanaCrypto.encodeBase58(ByteArray(32) { 9 })
        val tx = Base64.decode(SolanaCrypto.buildSignedSolTransferBase64(seed, to, 1_500_000L, blockhash), Base64.NO_WRAP)
        // In the Solana wire format the first byte is the signature count, here 1, followed by the
        // 64-byte signature at offsets 1 to 64 and the message from offset 65. After the message's
        // 3-byte header and 1-byte account count, the first account key sits at offsets 4 to 35
        // and must be the sender's public key.
        assertEquals(1, tx[0].toInt())
        val message = tx.copyOfRange(65, tx.size)
        val pub = SolanaCrypto.derivePublicKey(seed)
        assertArrayEquals(pub, message.copyOfRange(4, 36))
        assertTrue(SolanaCrypto.verify(pub, message, tx.copyOfRange(1, 65)))
    }

    @Test
    fun pinVaultVerifiesThePinAndLocksOutAfterRepeatedFailures() {
        val vault = OwnerSecurityVault(ApplicationProvider.getApplicationContext())
        // A five-digit PIN is refused, while six digits with surrounding spaces are accepted. The
        // vault starts locked once a PIN is set and stays locked when an event is logged.
        assertTrue(vault.setOwnerPin("12345").isFailure)
        assertTrue(vault.setOwnerPin(" 123456 ").isSuccess)
        assertTrue(vault.loadInitialState().isLocked)
        assertTrue(vault.recordSecurityEvent("MODE_SWITCH", "logged while locked").isLocked)
        val t = 1_000_000L
        assertTrue(vault.verifyPin("123456", t).first)
        assertEquals(0L, vault.verifyPin("000000", t).second.lockoutUntilMs)
        assertEquals(0L, vault.verifyPin("000000", t).second.lockoutUntilMs)
        // The third wrong PIN at t sets a lockout until t + 20000. A try during that wait fails
        // even with the right PIN and leaves the count at 3. Later failures push the lockout to t
        // + 40000 and then t + 100000, so the waits run 20, 20 and 60 seconds.
        val third = vault.verifyPin("000000", t).second
        assertEquals(3, third.failedAttempts)
        assertEquals(t + 20_000L, third.lockoutUntilMs)
        assertFalse(vault.verifyPin("123456", t + 19_999L).first)   // blocked while cooling down
        assertEquals(3, vault.verifyPin("123456", t + 19_999L).second.failedAttempts)
        assertEquals(t + 40_000L, vault.verifyPin("000000", t + 20_000L).second.lockoutUntilMs)
        assertEquals(t + 100_000L, vault.verifyPin("000000", t + 40_000L).second.lockoutUntilMs)
        // Once the lockout ends, the right PIN succeeds, clears the failure count and unlocks.
        val ok = vault.verifyPin("123456", t + 100_000L)
        assertTrue(ok.first)
        assertEquals(0, ok.second.failedAttempts)
        assertFalse(ok.second.isLocked)
    }

    private val agent = LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.first()
    private fun opp(
        id: String = "o1", division: IncomeDivision = IncomeDivision.SOLANA_STABLE_SHIELD,
        title: String = "SOL to USDC shield", mint: String = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v",
        liquidity: Double = 2_000_000.0, cost: Double = 3.0, roi: Int = 80, risk: Int = 20
    ) = OpportunityItem(id, title, "USDC", mint, division, "Jupiter", "", "", 0.0, cost,
        liquidityUsd = liquidity, roiScore = roi, riskScore = risk)

    @Test
    fun vetoFirewallAppliesItsRulesInOrder() {
        val cfg = VetoFirewallConfig()
        // Several cases also carry values that another rule vetoes on its own, such as risk 99
        // next to a 4.5 stake, which is 30% of the 15.0 balance; the reported name shows which
        // rule runs first.
        fun rule(o: OpportunityItem, balance: Double = 15.0) =
            LorvaDorEngine.evaluateVetoFirewall(o, balance, 15.0, cfg).ruleTriggered
        assertTrue(LorvaDorEngine.evaluateVetoFirewall(opp(), 15.0, 15.0, cfg).isApproved)
        assertEquals("POLICY_SCAM_VETO", rule(opp(title = "Guaranteed 1000x honeypot", mint = "")))
        assertEquals("INVALID_MINT_VETO", rule(opp(mint = "abc", liquidity = 10.0)))
        assertEquals("THIN_LIQUIDITY_VETO", rule(opp(liquidity = 499_000.0, cost = 99.0)))
        assertEquals("MAX_ALLOCATION_VETO", rule(opp(cost = 4.5, risk = 99)))
        // With a balance of 13.0, a stake of 3.0 leaves 10.0, and the capital floor rule is
        // reported ahead of the high risk.
        assertEquals("CAPITAL_FLOOR_VETO", rule(opp(cost = 3.0, risk = 99), balance = 13.0))
        assertEquals("HIGH_RISK_VETO", rule(opp(risk = 49, roi = 0)))
        assertEquals("LOW_EDGE_VETO", rule(opp(roi = 61)))
    }

    @Test
    fun paperCycleBooksAWinOrAStopWithItsFeeAndMetrics() {
        val start = PaperSimulationMetrics()
        // "o1" with seed 1 rolls 7, under the shield's 95% chance: stake 3, +1.8% gross, 0.20% fee
        val win = LorvaDorEngine.executePaperSimulation(opp(), agent, start, 1)
        assertTrue(win.succeeded)
        // On a win, 3 x 0.018 = 0.054 gross less the 0.006 fee nets 0.048, so the balance moves
        // from 15.0 to 15.048.
        assertEquals(3.0 * 0.018 - 0.006, win.netDeltaUsd, 1e-9)
        assertEquals(15.0 + win.netDeltaUsd, win.updatedMetrics.currentPaperBalanceUsd, 1e-9)
        assertEquals(1, win.updatedMetrics.completedSuccessCount)
        assertEquals(OpportunityStatus.EXECUTED_PAPER, win.updatedOpportunity.status)
        assertEquals(agent.callsign, win.updatedOpportunity.assignedAgentCallsign)
        // A quant route with no edge has a 48% chance; seed 5 rolls 75: stake 3 loses 4.5% plus 0.45% fee
        val stop = LorvaDorEngine.executePaperSimulation(
            opp(division = IncomeDivision.SOLANA_QUANT_SWAPS, roi = 0, risk = 100), agent, start, 5)
        assertFalse(stop.succeeded)
        // On a stop, the loss of 0.135 plus the 0.0135 fee nets -0.1485, which counts as a miss
        // and raises the drawdown above zero.
        assertEquals(-(3.0 * 0.045) - 3.0 * 0.0045, stop.netDeltaUsd, 1e-9)
        assertEquals(1, stop.updatedMetrics.missedAttemptCount)
        assertEquals(OpportunityStatus.MISSED_PAPER, stop.updatedOpportunity.status)
        assertTrue(stop.updatedMetrics.maxDrawdownPct > 0.0)
    }

    @Test
    fun committedRIdsAreTheOnesTheResourceTableHolds() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Each nested class of R, such as layout or id, must hold the same ints that the resource
        // table returns by name. Style fields use underscores where resource names use dots, so
        // the dots are put back before the lookup.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("${type.simpleName}/$name", field.getInt(null),
                    ctx.resources.getIdentifier(name, type.simpleName, ctx.packageName))
            }
        }
        // Every id in R.id must be found in the inflated HUD widget layout, and each one except
        // widget_root must be a TextView.
        val hud = LayoutInflater.from(ctx).inflate(R.layout.widget_lorvador_hud, null)
        for (field in R.id::class.java.declaredFields) {
            val view = hud.findViewById<android.view.View>(field.getInt(null))
            assertNotNull(field.name, view)
            if (field.name != "widget_root") assertTrue(field.name, view is TextView)
        }
    }
}
