/*
 * Builds every game sound effect in code as float samples, encodes each as a WAV file in the cache
 * folder, and loads those files into a SoundPool when constructed. The constructor must finish
 * before sound() can find an id, and release() frees the pool. sound() drops repeats that come
 * faster than a per-sound gap, then plays the sound at its own volume. vibrate() forwards to the
 * device vibrator when one was found.
 */
package com.selsarel.dungeon

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.selsarel.dungeon.game.Fx
import com.selsarel.dungeon.game.Snd
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

class Sfx(ctx: Context) : Fx {
    private val pool: SoundPool
    /**
     * SoundPool sample id for each Snd, filled once in init.
     */
    private val ids = HashMap<Snd, Int>()
    /**
     * Time in ms that each Snd last passed the gap check; a missing entry counts as 0.
     */
    private val last = HashMap<Snd, Long>()
    private val vib: Vibrator?
    private val volume = mapOf(
        Snd.SHOOT to 0.18f, Snd.HIT to 0.30f, Snd.KILL to 0.45f,
        Snd.HURT to 0.80f, Snd.ITEM to 0.85f, Snd.COIN to 0.50f,
        Snd.DOOR to 0.40f, Snd.BOSS to 0.75f, Snd.BOOM to 0.60f,
        Snd.WIN to 0.90f, Snd.CLEAR to 0.55f,
    )
    // 연타 시 같은 소리 사이의 최소 재생 간격(ms)
    private val gap = mapOf(Snd.SHOOT to 80L, Snd.HIT to 60L, Snd.KILL to 40L, Snd.BOOM to 60L, Snd.COIN to 40L)
    /**
     * Sample rate in Hz, shared by every synthesizer and written into the WAV header.
     */
    private val rate = 22050

    init {
        // At most 10 sounds play at once.
        pool = SoundPool.Builder().setMaxStreams(10)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            ).build()
        // Stays null if the service is missing or the lookup throws, so vibrate() then does
        // nothing.
        vib = try {
            if (Build.VERSION.SDK_INT >= 31) {
                (ctx.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) { null }

        // 효과음을 WAV 로 만들어 캐시 폴더에 캐시(최초 1회만 생성)
        val dir = File(ctx.cacheDir, "sfx_dungeon1").apply { mkdirs() }
        for (s in Snd.entries) {
            val f = File(dir, s.name + ".wav")
            // An existing file is reused as is, so edits to the synthesis only take effect once
            // the cached files are gone.
            if (!f.exists()) f.writeBytes(wav(make(s)))
            ids[s] = pool.load(f.absolutePath, 1)
        }
    }

    override fun sound(s: Snd) {
        val now = System.currentTimeMillis()
        val g = gap[s] ?: 0L
        // With SHOOT's 80 ms gap, a call at 1050 after a play at 1000 is dropped. Dropped calls
        // leave last unchanged, so they never extend the window. Sounds without a gap always pass.
        if (g > 0 && now - (last[s] ?: 0L) < g) return
        last[s] = now
        val id = ids[s] ?: return
        val v = volume[s] ?: 0.5f
        // SHOOT gets priority 0 and the rest get 1, so when all 10 streams are busy a shot is the
        // first stream SoundPool gives up. The sound does not loop and plays at normal speed.
        pool.play(id, v, v, if (s == Snd.SHOOT) 0 else 1, 0, 1f)
    }

    override fun vibrate(ms: Long) {
        try {
            // A null vibrator is skipped, and any exception is swallowed.
            vib?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) { }
    }

    fun release() = pool.release()

    // ───── 사운드 합성기 ─────
    private fun make(s: Snd): FloatArray = when (s) {
        Snd.SHOOT -> sweep(0.06f, 900f, 500f)
        Snd.HIT -> noise(0.05f, 0.50f, 2)
        Snd.KILL -> mix(sweep(0.12f, 500f, 120f, square = true), noise(0.12f, 0.4f, 3))
        Snd.HURT -> mix(sweep(0.25f, 300f, 100f, square = true), noise(0.20f, 0.3f, 3))
        Snd.ITEM -> notes(floatArrayOf(523f, 659f, 784f, 1047f, 1319f), 0.08f, hold = 0.35f)
        Snd.COIN -> notes(floatArrayOf(988f, 1319f), 0.06f)
        Snd.DOOR -> sweep(0.12f, 140f, 90f)
        Snd.BOSS -> notes(floatArrayOf(220f, 207f, 196f, 185f), 0.18f, square = true, hold = 0.30f)
        Snd.BOOM -> mix(noise(0.35f, 0.9f, 5), sweep(0.30f, 130f, 45f))
        Snd.WIN -> notes(floatArrayOf(523f, 659f, 784f, 1047f, 784f, 1047f, 1319f), 0.11f, hold = 0.60f)
        Snd.CLEAR -> notes(floatArrayOf(659f, 880f), 0.09f)
    }

    /**
     * Frequency glides linearly from f0 to f1. The phase is accumulated sample by sample, so the
     * tone stays continuous while the pitch changes. The envelope falls from 1 to about 0.05. For
     * example, SHOOT lasts 0.06 s, which gives 1323 samples.
     */
    private fun sweep(sec: Float, f0: Float, f1: Float, square: Boolean = false): FloatArray {
        val n = (rate * sec).toInt()
        var ph = 0.0
        return FloatArray(n) { i ->
            val t = i / n.toFloat()
            val f = f0 + (f1 - f0) * t
            ph += 2.0 * Math.PI * f / rate
            val v = if (square) (if (sin(ph) > 0) 1f else -1f) * 0.6f else sin(ph).toFloat()
            v * exp(-3f * t)
        }
    }

    private fun noise(sec: Float, amp: Float, smooth: Int): FloatArray {
        val n = (rate * sec).toInt()
        // The fixed seed makes every call produce the same noise.
        val r = Random(7)
        var acc = 0f
        return FloatArray(n) { i ->
            val t = i / n.toFloat()
            // A one-pole smoother moves 1/smooth of the way toward each new random value, so a
            // larger smooth gives a duller sound.
            acc += (r.nextFloat() * 2 - 1 - acc) / smooth
            acc * amp * exp(-4f * t) * 1.6f
        }
    }

    private fun notes(fs: FloatArray, each: Float, square: Boolean = false, hold: Float = 0f): FloatArray {
        val out = ArrayList<Float>()
        fs.forEachIndexed { i, f ->
            val sec = if (i == fs.lastIndex) each + hold else each
            val n = (rate * sec).toInt()
            for (j in 0 until n) {
                // The phase restarts at 0 for each note, and each note decays on its own.
                val ph = 2.0 * Math.PI * f * j / rate
                val v = if (square) (if (sin(ph) > 0) 1f else -1f) * 0.45f else sin(ph).toFloat() * 0.8f
                out.add(v * exp(-2.5f * j / n))
            }
        }
        return out.toFloatArray()
    }

    private fun mix(a: FloatArray, b: FloatArray): FloatArray {
        val n = maxOf(a.size, b.size)
        // The shorter array is padded with zeros. The 0.7 factor reduces clipping, and wav()
        // clamps anything still outside ±1.
        return FloatArray(n) { i -> ((a.getOrElse(i) { 0f }) + (b.getOrElse(i) { 0f })) * 0.7f }
    }

    private fun wav(samples: FloatArray): ByteArray {
        val data = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s ->
            val v = (s.coerceIn(-1f, 1f) * 32000).toInt()
            // The low byte comes first (little-endian), and masking keeps two's-complement bytes
            // for negative values.
            data[i * 2] = (v and 0xff).toByte()
            data[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
        }
        val o = ByteArrayOutputStream()
        fun str(v: String) = o.write(v.toByteArray(Charsets.US_ASCII))
        fun int(v: Int) { o.write(v and 0xff); o.write((v shr 8) and 0xff); o.write((v shr 16) and 0xff); o.write((v shr 24) and 0xff) }
        fun short(v: Int) { o.write(v and 0xff); o.write((v shr 8) and 0xff) }
        // The header is a 44-byte mono 16-bit PCM header, so the RIFF size is 36 plus the data
        // length.
        str("RIFF"); int(36 + data.size); str("WAVE")
        str("fmt "); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        str("data"); int(data.size); o.write(data)
        return o.toByteArray()
    }
}
