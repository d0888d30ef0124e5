package com.lorvador.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.lorvador.app.ui.theme.LorvaDorHudTheme
import java.util.Locale

class MainActivity : FragmentActivity() {
    /**
     * Forces US locale on the base context, so resources and formatting ignore the device
     * language.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale.US
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the default again before super.onCreate, so it is US before any content is
        // composed.
        Locale.setDefault(Locale.US)
        super.onCreate(savedInstanceState)

        // Light bar styles are used in both light and dark themes, with a transparent status bar
        // and a white navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.WHITE,
                darkScrim = android.graphics.Color.WHITE
            )
        )

        setContent {
            LorvaDorHudTheme {
                LorvaDorRootApp(this)
            }
        }
    }
}
