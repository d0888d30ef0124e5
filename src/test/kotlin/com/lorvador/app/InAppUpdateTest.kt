/*
 * Checks the in-app update offer, where the monitor target saved before launch decides which
 * release is offered. A stable target offers v2.5 with no Later button, and installing it ends in
 * an intent for the package installer. A pre-release target offers v2.6-beta, which Later
 * dismisses with nothing downloaded or started.
 */
package com.lorvador.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.data.remote.OwnerNetworkMonitor
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @get:Rule
    val rule = AppTestRule()

    @Test
    fun updateDownloadsAndStartsTheInstaller() {
        // Saved before the rule starts the app, so the update check made at launch already sees
        // this target.
        OwnerNetworkMonitor(ApplicationProvider.getApplicationContext()).saveMonitorTargets("lorvador-owner/lorvador-app", "")
        val vm = rule.startOnWalletTab()
        vm.await("update offer") { it.availableUpdate != null }
        rule.onNodeWithText("LorvaDor v2.5 is available").assertExists()
        // The stable release has no Later button, so it cannot be put off.
        rule.onNodeWithText("Later").assertDoesNotExist()
        // Several nodes carry this text; the first gets its click as a semantics action, which
        // does not depend on where the node lies on screen.
        rule.onAllNodesWithText("INSTALL UPDATE")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The wait ends once the install flag has cleared and a status message is set; await
        // returns the state that met the condition.
        val done = vm.await("download") { !it.isInstallingUpdate && it.updateStatusMessage != null }
        assertTrue(done.updateStatusMessage!!.startsWith("Update v2.5 downloaded"))
        // The download must end in an ACTION_VIEW intent typed as an Android package, the form
        // that opens the system installer.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun preReleaseCanBePutOffWithLater() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The beta target is what makes the offer a pre-release that can be put off.
        OwnerNetworkMonitor(app).saveMonitorTargets("lorvador-owner/lorvador-app-beta", "")
        val vm = rule.launchApp()
        vm.await("update offer") { it.availableUpdate != null }
        rule.onNodeWithText("LorvaDor v2.6-beta is available").assertExists()
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("LorvaDor v2.6-beta is available").assertDoesNotExist()
        // After Later, the offer is gone from both screen and state, and no activity was started.
        assertNull(vm.uiState.value.availableUpdate)
        assertNull(shadowOf(app).nextStartedActivity)
        // listFiles returns null when the updates folder was never created, and isNullOrEmpty
        // treats that as no download.
        assertTrue(File(app.cacheDir, "updates").listFiles().isNullOrEmpty())
    }
}
