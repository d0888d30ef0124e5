/*
 * Renders a stored snapshot onto every placed home-screen widget of this provider. Both the
 * system's onUpdate callback and the app-triggered refreshAllWidgets load the snapshot from
 * CapitalWidgetStore, turn it into RemoteViews through buildRemoteViews and push the result to
 * each widget id. buildRemoteViews maps snapshot fields to text and colors in the widget layout
 * and attaches a tap action that opens MainActivity.
 */
package com.lorvador.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.lorvador.app.MainActivity
import com.lorvador.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App widget provider showing the LorvaDor HUD on the home screen.
 */
class LorvaDorWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Any exception is swallowed by runCatching, so callers can trigger a refresh without
         * guarding it; the snapshot is only loaded when at least one widget is placed.
         */
        fun refreshAllWidgets(context: Context) {
            runCatching {
                val appContext = context.applicationContext
                val appWidgetManager = AppWidgetManager.getInstance(appContext)
                val componentName = ComponentName(appContext, LorvaDorWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                if (appWidgetIds.isEmpty()) return@runCatching
                
                val snap = CapitalWidgetStore.load(appContext)
                // One RemoteViews is built and reused for every id, since all widgets show the
                // same snapshot.
                val views = buildRemoteViews(appContext, snap)
                for (appWidgetId in appWidgetIds) {
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }
        }

        private fun buildRemoteViews(context: Context, snap: CapitalWidgetSnapshot): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_lorvador_hud)

            // Populate HUD metrics
            views.setTextViewText(R.id.widget_mode_badge, snap.modeBadge)
            views.setTextViewText(R.id.widget_balance_label, snap.balanceLabel)
            views.setTextViewText(R.id.widget_balance_primary, snap.primaryBalanceText)
            views.setTextViewText(R.id.widget_pnl_text, snap.pnlText)

            // Set metrics coloring
            val pnlColor = if (snap.isPositivePnl) "#00A86B" else "#E11D48"
            views.setTextColor(R.id.widget_pnl_text, Color.parseColor(pnlColor))

            val apText = if (snap.isAutoPilotOn) "● AUTO ON" else "○ STANDBY"
            views.setTextViewText(R.id.widget_autopilot_badge, apText)
            val apColor = if (snap.isAutoPilotOn) "#00A86B" else "#6D82A1"
            views.setTextColor(R.id.widget_autopilot_badge, Color.parseColor(apColor))

            // The agent count is shown against a fixed 24, so a count of 3 reads "3/24".
            views.setTextViewText(R.id.widget_agents_val, "${snap.activeAgentsCount}/24")
            views.setTextViewText(R.id.widget_spl_val, "${snap.heldSplCount}")
            // The price is rounded to whole dollars with US formatting, so 185.4 reads "$185".
            views.setTextViewText(R.id.widget_sol_price_val, String.format(Locale.US, "$%.0f", snap.solPriceUsd))
            
            // The update time is appended in 24-hour form using the device's default time zone,
            // giving text like "Tap to open LorvaDor Live HUD • 14:05".
            views.setTextViewText(
                R.id.widget_footer_status,
                "${snap.footerStatus} • ${SimpleDateFormat("HH:mm", Locale.US).format(Date(snap.updatedAtMs))}"
            )

            // Create display intent to open application
            val openIntent = Intent(context, MainActivity::class.java)
            openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The fixed request code 1001 with FLAG_UPDATE_CURRENT gives every widget the same
            // PendingIntent; Android 12 and later require an explicit mutability flag such as
            // FLAG_IMMUTABLE.
            val pendingIntent = PendingIntent.getActivity(
                context,
                1001,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            return views
        }
    }

    /**
     * The system calls this for the given ids; unlike refreshAllWidgets, it has no exception guard
     * and builds a new RemoteViews for each id.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val snap = CapitalWidgetStore.load(context)
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, snap))
        }
    }
}
