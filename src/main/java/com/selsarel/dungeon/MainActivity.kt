/*
 * Sets up the app's only activity: it initialises stored data and the sound player before
 * composing the UI, keeps the screen awake, draws edge to edge with system bars hidden, and hides
 * them again whenever focus returns. The sound player is released when the activity is destroyed.
 */
package com.selsarel.dungeon

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selsarel.dungeon.ui.App

class MainActivity : ComponentActivity() {
    private lateinit var sfx: Sfx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any other Save member is read, because its preferences field is
        // lateinit.
        Save.init(this)
        sfx = Sfx(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Полноэкранный режим
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideBars()
        setContent { App(sfx) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars shown by a swipe or an overlay remain after focus returns, so they are hidden again
        // here.
        if (hasFocus) hideBars()
    }

    private fun hideBars() {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onDestroy() {
        sfx.release()
        super.onDestroy()
    }
}
