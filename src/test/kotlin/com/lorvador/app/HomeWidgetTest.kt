/*
 * Checks the home-screen widget under Robolectric. A placed widget first shows the $15.00 paper
 * balance and the PAPER SIM badge. After a view model runs one paper cycle, it shows the new
 * balance, and a tap on its root starts MainActivity. The view model is built directly rather than
 * through an activity, so the test polls its state with short sleeps.
 */
package com.lorvador.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import com.lorvador.app.widget.LorvaDorWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.StandIn

@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandIn.ensureStarted()
    }

    @Test
    fun placedWidgetShowsThePaperBalanceFollowsACycleAndOpensTheApp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(LorvaDorWidgetProvider::class.java, R.layout.widget_lorvador_hud)
        // Looks the view up again on each call, so reads after the cycle see the widget's latest
        // contents; the !! fails the test if the id is missing from the layout.
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        assertEquals("$15.00", text(R.id.widget_balance_primary))
        assertEquals("PAPER SIM", text(R.id.widget_mode_badge))

        val vm = LorvaDorViewModel(app)
        // One 30-second deadline covers both waits below; check throws IllegalStateException once
        // it has passed, which ends the loop with a failure.
        val deadline = System.currentTimeMillis() + 30_000
        // A paper cycle needs an opportunity, so the first wait is for the startup scan to list
        // one.
        while (vm.uiState.value.opportunities.isEmpty()) check(System.currentTimeMillis() < deadline).also { Thread.sleep(50) }
        val before = vm.uiState.value.transactions.size
        vm.runSinglePaperCycleNow()
        while (vm.uiState.value.transactions.size == before) check(System.currentTimeMillis() < deadline).also { Thread.sleep(50) }
        // The pause and then the main-looper drain let work posted after the cycle run on the main
        // thread before the widget text is read.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // The widget must show the balance in the same form as this format, a dollar sign and two
        // decimals: a balance of 15.4 reads "$15.40".
        assertEquals(String.format("$%.2f", vm.uiState.value.paperMetrics.currentPaperBalanceUsd), text(R.id.widget_balance_primary))

        widgets.getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
