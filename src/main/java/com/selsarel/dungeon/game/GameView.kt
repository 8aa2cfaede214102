/*
 * Hosts the game on a SurfaceView: surface callbacks start and stop a thread that updates and
 * draws the game about every 16 ms. Touch events on the UI thread drive two virtual sticks and the
 * HUD buttons. Game update, drawing, saving, active use and bomb placement all lock on the game
 * object, while stick values are written straight into game and renderer fields. Navigation
 * callbacks are posted back to the UI thread, and the finish callback fires once.
 */
package com.selsarel.dungeon.game

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Runs the game loop on a SurfaceView and handles dual-stick touch input. */
class GameView(
    context: Context,
    private val game: Game,
    private val onSaveExit: () -> Unit,
    private val onExit: () -> Unit,
    private val onFinish: () -> Unit,
    private val onBag: () -> Unit
) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    private val renderer = Renderer(resources.displayMetrics.density)
    private var thread: Thread? = null
    @Volatile private var running = false
    private var movePointer = -1
    private var aimPointer = -1
    /**
     * Guards onFinish so it is posted only once, even though finished stays true across frames.
     */
    private var reported = false

    init { holder.addCallback(this) }

    var bagOpen: Boolean
        get() = renderer.bagOpen
        set(v) { renderer.bagOpen = v }

    override fun surfaceCreated(holder: SurfaceHolder) {
        running = true
        thread = Thread(this, "game").also { it.start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Ends the run loop; join waits up to 500 ms for the current frame to finish.
        running = false
        // Pause the game when the surface goes away.
        game.paused = true
        try { thread?.join(500) } catch (_: InterruptedException) {}
        thread = null
    }

    override fun run() {
        var last = System.nanoTime()
        while (running) {
            val now = System.nanoTime()
            // Clamped to 50 ms, so a 200 ms stall advances the game by at most 0.05 s in one step.
            val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            var c: Canvas? = null
            synchronized(game) { game.update(dt) }
            // If no canvas is available, drawing is skipped for this frame; the update has already
            // run.
            try { c = holder.lockHardwareCanvas() } catch (_: Exception) { c = null }
            if (c != null) {
                // Animations get zero time while paused; unlock runs in finally so the canvas is
                // posted even if draw throws.
                try { synchronized(game) { renderer.draw(c!!, game, if (game.paused) 0f else dt) } }
                finally { try { holder.unlockCanvasAndPost(c!!) } catch (_: Exception) {} }
            }
            if (game.finished && !reported) { reported = true; post { onFinish() } }
            val spent = (System.nanoTime() - now) / 1_000_000
            // Pads the frame to 16 ms, e.g. 5 ms of work leads to an 11 ms sleep.
            if (spent < 16) try { Thread.sleep(16 - spent) } catch (_: InterruptedException) {}
        }
    }

    private fun setStick(id: Int, x: Float, y: Float) {
        // Pointers that own neither stick are ignored, so ACTION_MOVE can pass every pointer.
        if (id == movePointer) {
            val r = renderer.stickR; val b = renderer.moveBase ?: return
            var dx = x - b[0]; var dy = y - b[1]
            val d = hypot(dx, dy)
            // Clamps the offset to the stick radius: with r = 100 a drag of (300, 400) becomes
            // (60, 80), giving move (0.6, 0.8).
            if (d > r) { dx = dx / d * r; dy = dy / d * r }
            renderer.moveKnob = floatArrayOf(b[0] + dx, b[1] + dy)
            game.moveX = dx / r; game.moveY = dy / r
        } else if (id == aimPointer) {
            val r = renderer.aimR; val b = renderer.aimBase ?: return
            var dx = x - b[0]; var dy = y - b[1]
            val d = hypot(dx, dy)
            if (d > r) { dx = dx / d * r; dy = dy / d * r }
            game.aimX = dx / r; game.aimY = dy / r
            val len = hypot(dx, dy)
            if (len > r * 0.25f) {
                // Only the drawn knob snaps to the nearest 45 degrees, so a 30 degree aim is drawn
                // at 45; the game keeps the unsnapped aim.
                val ang = Math.round(atan2(dy, dx) / (PI.toFloat() / 4f)) * (PI.toFloat() / 4f)
                renderer.aimKnob = floatArrayOf(b[0] + cos(ang) * len, b[1] + sin(ang) * len)
            } else renderer.aimKnob = floatArrayOf(b[0] + dx, b[1] + dy)
        }
    }

    private fun release(id: Int) {
        if (id == movePointer) { movePointer = -1; renderer.moveBase = null; renderer.moveKnob = null; game.moveX = 0f; game.moveY = 0f }
        if (id == aimPointer) { aimPointer = -1; renderer.aimBase = null; renderer.aimKnob = null; game.aimX = 0f; game.aimY = 0f }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                val x = e.getX(i); val y = e.getY(i); val id = e.getPointerId(i)
                // paused overlay first
                if (game.paused) {
                    when {
                        renderer.resumeBtn.contains(x, y) -> game.paused = false
                        renderer.saveBtn.contains(x, y) -> { synchronized(game) { game.saveNow() }; post { onSaveExit() } }
                        renderer.exitBtn.contains(x, y) -> post { onExit() }
                    }
                    return true
                }
                // HUD buttons
                when {
                    // Releasing the sticks zeroes input so the player stops moving under the pause
                    // or bag screen.
                    renderer.pauseBtn.contains(x, y) -> { game.paused = true; releaseAll(); return true }
                    renderer.bagBtn.contains(x, y) -> { game.paused = true; releaseAll(); post { onBag() }; return true }
                    renderer.useBtn.contains(x, y) -> { synchronized(game) { game.useActive() }; return true }
                    renderer.bombBtn.contains(x, y) -> { synchronized(game) { game.placeBomb() }; return true }
                }
                // The left half claims the move stick and the right half the aim stick; a second
                // finger on an owned side is ignored.
                if (x < width / 2f) { if (movePointer == -1) { movePointer = id; renderer.moveBase = floatArrayOf(x, y); setStick(id, x, y) } }
                else { if (aimPointer == -1) { aimPointer = id; renderer.aimBase = floatArrayOf(x, y); setStick(id, x, y) } }
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) setStick(e.getPointerId(i), e.getX(i), e.getY(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> release(e.getPointerId(e.actionIndex))
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        return true
    }

    private fun releaseAll() { release(movePointer); release(aimPointer) }
}
