package com.selsarel.dungeon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.selsarel.dungeon.game.Fx
import com.selsarel.dungeon.game.Game
import com.selsarel.dungeon.game.GameView
import com.selsarel.dungeon.game.Renderer
import com.selsarel.dungeon.game.Snd
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Plays the host's part that Robolectric leaves out: a SurfaceView's surface. Its holder hands the
 * registered callbacks a surface backed by a Bitmap, so GameView's own loop updates, draws and
 * lays out its HUD; the surface goes away when the view leaves the window, as on a device.
 */
@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    val host = HostHolder()
    @Implementation public override fun getHolder(): SurfaceHolder = host
    @Implementation protected fun onDetachedFromWindow() = host.destroy()
}

class HostHolder : SurfaceHolder {
    private val callbacks = CopyOnWriteArrayList<SurfaceHolder.Callback>()
    @Volatile var frame: Bitmap? = null
    @Volatile var frames = 0

    fun create(w: Int, h: Int) {
        frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        callbacks.forEach { it.surfaceCreated(this); it.surfaceChanged(this, PixelFormat.RGBA_8888, w, h) }
    }
    fun destroy() { if (frame != null) callbacks.forEach { it.surfaceDestroyed(this) }; frame = null }

    override fun lockHardwareCanvas(): Canvas = Canvas(frame ?: throw IllegalStateException("no surface"))
    override fun lockCanvas(): Canvas = lockHardwareCanvas()
    override fun lockCanvas(dirty: Rect?): Canvas = lockHardwareCanvas()
    override fun unlockCanvasAndPost(canvas: Canvas) { frames++ }
    override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
    override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
    override fun isCreating() = false
    @Deprecated("") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun getSurfaceFrame() = Rect(0, 0, frame?.width ?: 0, frame?.height ?: 0)
    override fun getSurface(): Surface? = null
}

/** Records what the game asks of the platform. */
class RecFx : Fx {
    val sounds = CopyOnWriteArrayList<Snd>()
    val vibes = CopyOnWriteArrayList<Long>()
    override fun sound(s: Snd) { sounds.add(s) }
    override fun vibrate(ms: Long) { vibes.add(ms) }
}

/** A run's JSON, as the game saves it, changed by edit: the program's own load path. */
fun runJson(seed: Int = 1, edit: (JSONObject) -> Unit = {}): String =
    Game(RecFx(), kotlin.random.Random(seed)).toJson().also(edit).toString()

fun JSONObject.player(): JSONObject = getJSONObject("player")

/** Sets the saved items, with the dmg that they give as a real save carries it; gives the player. */
fun JSONObject.withItems(ids: List<Int>): JSONObject {
    player().put("items", JSONArray(ids)).remove("dmg")
    return player().put("dmg", Game(RecFx(), saved = this).p.dmg.toDouble())
}

/** The room of the saved floor that has the given type. */
fun JSONObject.roomOf(type: String): JSONObject = rooms().first { it.getString("type") == type }

fun JSONObject.rooms(): List<JSONObject> = getJSONArray("rooms").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

fun JSONObject.moveTo(room: JSONObject, x: Float, y: Float) {
    put("room", room.getInt("gx") * 32 + room.getInt("gy")).put("px", x.toDouble()).put("py", y.toDouble())
}

fun saveSlot(slot: Int, json: String, items: List<Int> = emptyList()) =
    Save.saveRun(slot, json, Save.SlotInfo(slot, JSONObject(json).getInt("floor"), items, 65f, System.currentTimeMillis(), 5, 6))

/** The app as a user meets it: MainActivity, its screens, and the game view's own touch handling. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun emptySlots() {
        Save.init(RuntimeEnvironment.getApplication())
        (0 until Save.SLOTS).forEach { Save.clearRun(it) }
    }

    @After fun leave() { if (::scenario.isInitialized) scenario.close() }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java); compose.waitForIdle() }

    fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun activity(): MainActivity { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }

    fun gameViewOrNull(): GameView? {
        fun find(v: View): GameView? = v as? GameView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity().window.decorView)
    }

    /** The game view, with its surface created by the host and its first frame drawn. */
    fun gameView(): GameView {
        val v = gameViewOrNull()!!
        val host = v.host()
        if (host.frame == null) host.create(v.width, v.height)
        waitFor { host.frames > 0 }
        return v
    }

    fun GameView.host(): HostHolder = Shadow.extract<HostSurfaceView>(this).host
    fun GameView.game(): Game = field("game") as Game
    fun GameView.renderer(): Renderer = field("renderer") as Renderer
    /** A private field of this object's own class. */
    fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /** Waits for the next frame drawn, so the HUD's rectangles are the ones on screen. */
    fun GameView.nextFrame() {
        val host = host()
        val n = host.frames
        waitFor { host.frames > n + 1 }
    }

    fun GameView.touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    fun GameView.tap(r: RectF) {
        nextFrame()
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY())
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY())
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Starts the run saved in slot 1 from the title screen, as a user continues it. */
    fun play(json: String): GameView {
        saveSlot(0, json)
        launch()
        click("📁 불러오기")
        click("저장 칸 1")
        return gameView()
    }

    /** Holds a stick (left: move, right: aim) pushed fully toward (dx, dy); call again to steer. */
    fun GameView.stick(left: Boolean, dx: Float, dy: Float, down: Boolean = true) {
        val bx = if (left) width * 0.25f else width * 0.75f; val by = height * 0.8f
        val d = kotlin.math.hypot(dx, dy)
        if (down) touch(MotionEvent.ACTION_DOWN, bx, by)
        touch(MotionEvent.ACTION_MOVE, bx + dx / d * 300f, by + dy / d * 300f)
    }

    fun GameView.letGo() = touch(MotionEvent.ACTION_UP, 0f, 0f)

    fun waitFor(seconds: Float = 10f, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        val game = gameViewOrNull()?.game() ?: Any()
        // the loop changes the game under its monitor, so a condition is read between updates
        while (!synchronized(game) { cond() }) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    /** The game view's last frame, or else the window; saved as target/screenshots/NAME.png. */
    fun screenshot(name: String): Bitmap {
        val v = gameViewOrNull()
        val bmp = v?.let { it.host().frame?.let { f -> synchronized(v.game()) { f.copy(f.config!!, false) } } }
            ?: activity().window.decorView.let { d -> Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888).also { d.draw(Canvas(it)) } }
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }
}
