/*
 * Checks the 24/7 broadcast switch end to end. It is refused until a Telegram config is saved.
 * Once on, it enqueues unique work that the WorkManager test driver runs at once, and turning it
 * off cancels that work. Success is measured by posts, which counts the channel's posts in a JSON
 * state document.
 */
package com.lorvador.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class BroadcastWorkerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    private fun posts(): Int {
        val c = URL("https://api.telegram.org/stub/state").openConnection() as HttpsURLConnection
        val chat = JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("telegram").optJSONObject("@example_radar")
        return chat?.getJSONArray("posts")?.length() ?: 0
    }

    @Test
    fun autoBroadcastIsRefusedWithoutTelegramThenItsWorkerPostsAndIsCancelledWhenOff() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val vm = LorvaDorViewModel(app)
        vm.toggleAutonomousBroadcast(true)
        assertEquals("Save your Telegram Bot Token & Channel ID first before turning on 24/7 Auto-Broadcast.", vm.uiState.value.statusBanner)

        vm.saveBroadcastConfig(BroadcastConfig(telegramBotToken = "123456789:AAHstandInBotTokenForTests01", telegramChannelId = "@example_radar", minSignalScore = 0))
        vm.toggleAutonomousBroadcast(true)
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork("lorvador_autonomous_signal_broadcast_v1").get().single().id
        val before = posts()
        // Marking the constraints and the period delay as met lets the periodic work run without
        // waiting. The loop then polls every 100 ms for up to 30 seconds until the post count
        // grows.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        val deadline = System.currentTimeMillis() + 30_000
        while (posts() == before) check(System.currentTimeMillis() < deadline) { "no post from the worker" }.also { Thread.sleep(100) }

        vm.toggleAutonomousBroadcast(false)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(id).get()!!.state)
    }
}
