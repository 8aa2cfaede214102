/*
 * Checks that the sound player writes one WAV per Snd entry into the cache, leaves files already
 * there untouched, drops quick repeats of some sounds but not others, vibrates for the requested
 * time, and is reached from a running game. Playback is counted per file path through
 * Robolectric's SoundPool shadow, so nothing is heard.
 */
package com.selsarel.dungeon

import android.media.SoundPool
import android.os.VibratorManager
import com.selsarel.dungeon.game.Snd
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class])
class SoundTest : AppTest() {
    @Test fun gameEventsArePlayedThrottledAndVibrate() {
        launch()
        val sfx = activity().field("sfx") as Sfx
        val pool = shadowOf(sfx.field("pool") as SoundPool)
        val dir = File(activity().cacheDir, "sfx_dungeon1")
        fun wav(s: Snd) = File(dir, s.name + ".wav")
        assertEquals(Snd.entries.map { it.name + ".wav" }.toSet(), dir.list()!!.toSet())
        // Every cached file must begin with the four-byte RIFF tag that opens a WAV header.
        assertTrue(Snd.entries.all { String(wav(it).readBytes().copyOf(4)) == "RIFF" })
        // a cached WAV is not written again
        wav(Snd.KILL).writeText("kept")
        // A second player over the same cache runs the writing step again; it is released at once
        // so only the activity's player stays live.
        Sfx(activity()).release()
        assertEquals("kept", wav(Snd.KILL).readText())

        sfx.sound(Snd.COIN)
        sfx.sound(Snd.COIN)                     // within 40 ms: dropped
        // Playbacks are counted by absolute file path, so each sound's count is separate.
        assertEquals(1, pool.getPathPlaybacks(wav(Snd.COIN).absolutePath).size)
        sfx.sound(Snd.WIN); sfx.sound(Snd.WIN)  // no gap: both play
        assertEquals(2, pool.getPathPlaybacks(wav(Snd.WIN).absolutePath).size)
        sfx.vibrate(60L)
        val vib = activity().getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The shadow vibrator records the duration of the last request.
        assertEquals(60L, shadowOf(vib).milliseconds)

        // the running game's shots reach the same player
        click("📱 바로 새 게임")
        click("저장 칸 1")
        val v = gameView()
        v.stick(false, 1f, 0f)
        // Shots fire from the game's own loop rather than this call, so the test polls until the
        // shoot sound appears.
        waitFor { pool.wasPathPlayed(wav(Snd.SHOOT).absolutePath) }
        v.letGo()
    }
}
