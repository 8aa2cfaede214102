/*
 * Checks the title screen and the generated resource ids. One test launches the activity, requires
 * the keep-screen-on flag, checks which title buttons are enabled, and saves a screenshot that
 * native graphics mode draws with real pixels. The other maps R constants back to entry names, so
 * a renamed resource fails here.
 */
package com.selsarel.dungeon

import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    /** The start: MainActivity shows the title screen, written to target/screenshots/title.png. */
    @Test fun startShowsTitleScreen() {
        launch()
        // The bitwise and is nonzero only when the keep-screen-on bit is set among the window
        // flags.
        assertTrue(activity().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        compose.onNodeWithText("🐱 냥이 던전").assertIsDisplayed()
        compose.onNodeWithText("📱 바로 새 게임").assertIsEnabled()
        // In a freshly launched test app the load button starts disabled while the others are
        // enabled.
        compose.onNodeWithText("📁 불러오기").assertIsNotEnabled()
        compose.onNodeWithText("📖 접두사 도감").assertIsEnabled()
        screenshot("title")
    }

    @Test fun resourcesAgreeWithR() {
        val ctx = RuntimeEnvironment.getApplication()
        val res = ctx.resources
        // The app name is the title text without its leading emoji.
        assertEquals("냥이 던전", ctx.getString(R.string.app_name))
        assertEquals("app_name", res.getResourceEntryName(R.string.app_name))
        assertEquals("Theme.Dungeon", res.getResourceEntryName(R.style.Theme_Dungeon))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("ic_launcher_fg", res.getResourceEntryName(R.drawable.ic_launcher_fg))
        assertEquals("ic_bg", res.getResourceEntryName(R.color.ic_bg))
    }
}
