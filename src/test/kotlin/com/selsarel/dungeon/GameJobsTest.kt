/*
 * End-to-end game tests: each builds a run's JSON with runJson and its edits, loads it from the
 * title screen with play, then steers the cat with GameView's sticks and HUD taps while the view's
 * own loop updates the Game. Conditions are polled with waitFor, which reads them under the game's
 * monitor between updates, so the asserts after a wait see a settled state. Every drag ends with
 * letGo, so the next step starts from a released stick. Screenshots and pixel checks come from the
 * bitmap the host surface hands the loop to draw into.
 */
package com.selsarel.dungeon

import android.graphics.Color
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.DX
import com.selsarel.dungeon.game.DY
import com.selsarel.dungeon.game.Game
import com.selsarel.dungeon.game.GameView
import com.selsarel.dungeon.game.Items
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The game jobs, played from MainActivity through GameView's sticks, HUD buttons and loop. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameJobsTest : AppTest() {
    /** Items that make the cat strong enough to fight in a test's few seconds. */
    private val strong = listOf(0, 0, 0, 22, 1, 1, 1, 4, 9, 9)

    /**
     * Gives the strong items and 40 of 40 hp so the cat outlasts the fights below; withItems also
     * rewrites the saved dmg those items give.
     */
    private fun JSONObject.strongCat() = withItems(strong).put("hp", 40).put("maxHp", 40)

    /**
     * Each poll aims the right stick at the nearest living mob. It is pressed down only on the
     * first poll and only moved after that, so the aim follows mobs as they move and die. Mobs are
     * read under the game's lock because the loop changes the list. waitFor fails after 30 seconds
     * if done never holds, and the stick is released at the end.
     */
    private fun fightUntil(v: GameView, g: Game, done: () -> Boolean) {
        var first = true
        waitFor(30f) {
            val m = synchronized(g) { g.mobs.filter { !it.dead }.minByOrNull { hypot(it.x - g.p.x, it.y - g.p.y) } }
            if (m != null) { v.stick(false, m.x - g.p.x, m.y - g.p.y, down = first); first = false }
            done()
        }
        v.letGo()
    }

    /**
     * The start room is marked uncleared, so its mobs stay and no door opens until they are all
     * dead.
     */
    @Test fun moveAndFight() {
        val v = play(runJson { o ->
            o.roomOf("START").put("cleared", false)
            o.strongCat()
        })
        val g = v.game()
        assertTrue(g.mobs.isNotEmpty())
        assertTrue((0..3).none { g.doorOpen(it) })
        fightUntil(v, g) { g.room.cleared }
        assertTrue(g.kills > 0)
        // Clearing opens at least one door; pushing the left stick along DX[d], DY[d] walks the
        // cat through the first open one.
        val d = (0..3).first { g.doorOpen(it) }
        val start = g.room
        v.stick(true, DX[d].toFloat(), DY[d].toFloat())
        waitFor { g.room !== start }
        v.letGo()
        // The room reached must be the floor's neighbour on side d of the room left behind.
        assertEquals(g.floor.neighbor(start, d), g.room)
    }

    /**
     * The pool is rebuilt with item 23 first, and the cat already holds item 4; together 4 and 23
     * make combo 0, which the asserts expect.
     */
    @Test fun walkingOntoAPedestalTakesItsItemAndFindsTheCombo() {
        val v = play(runJson { o ->
            o.moveTo(o.roomOf("TREASURE"), 7.5f, 5f)
            o.put("pool", JSONArray(listOf(23) + (0 until Items.all.size).filter { it != 23 }))
            o.withItems(listOf(4))
        })
        val g = v.game()
        assertEquals(23, g.nearPedestal()!!.item)   // the preview panel is drawn for it
        screenshot("preview")
        // Moving up from (7.5, 5) walks onto the pedestal, which is taken on contact.
        v.stick(true, 0f, -1f)
        waitFor { 23 in g.p.items }
        v.letGo()
        assertEquals(listOf(0), g.p.combos)
        assertTrue(g.banner.contains(Combos.get(0).name))
    }

    /**
     * Starting from item 40 and 10 coins, ending with 2 coins and two items means the ware cost 8
     * after the discount.
     */
    @Test fun shopSellsForCoinsAtCheesePrices() {
        val v = play(runJson { o ->
            o.moveTo(o.roomOf("SHOP"), 7.5f, 4f)
            o.withItems(listOf(40)).put("coins", 10)
        })
        val g = v.game()
        // Steering left and a little up from (7.5, 4) reaches a ware; holding two items means one
        // was bought.
        v.stick(true, -3f, -1.5f)
        waitFor { g.p.items.size == 2 }
        v.letGo()
        assertEquals(2, g.p.coins)
    }

    @Test fun arcadeMachinePaysForThreeCoins() {
        val v = play(runJson { o ->
            val r = o.roomOf("START").put("type", "ARCADE")
            o.moveTo(r, 7.5f, 4.5f)
            o.player().put("coins", 5)
        })
        val g = v.game()
        v.stick(true, 0f, -1f)
        waitFor { g.slotText.isNotEmpty() }
        v.letGo()
        // A play costs 3 coins, so either 5 − 3 = 2 when nothing is won or 2 + 5 = 7 when the
        // machine pays five.
        assertTrue(g.p.coins == 2 || g.p.coins == 7)
    }

    @Test fun bombButtonRevealsTheSecretRoom() {
        var d = -1
        val v = play(runJson { o ->
            val r = o.rooms().first { it.getJSONArray("hidden").let { h -> (0..3).any { k -> h.getBoolean(k) } } }
            d = (0..3).first { r.getJSONArray("hidden").getBoolean(it) }
            r.put("cleared", true).put("rock", "0".repeat(120))
            o.moveTo(r, listOf(7.5f, 14f, 7.5f, 1f)[d], listOf(1f, 4f, 7f, 4f)[d])
        })
        val g = v.game()
        // The bomb button places one bomb and spends the only one the cat had.
        v.tap(v.renderer().bombBtn)
        assertEquals(1, g.bombs.size); assertEquals(0, g.p.bombs)
        waitFor { !g.room.hidden[d] }
        assertTrue(g.doorOpen(d))
    }

    @Test fun useButtonFiresTheActiveItem() {
        // Item 57 held with charge 3; using it gives 8 coins and empties the charge.
        val v = play(runJson { o -> o.player().put("active", 57).put("charge", 3) })
        val g = v.game()
        v.tap(v.renderer().useBtn)
        assertEquals(8, g.p.coins); assertEquals(0, g.p.charge)
        v.tap(v.renderer().useBtn)   // not charged: refused
        assertEquals(8, g.p.coins)
    }

    @Test fun bossFightTrapdoorAndNextFloor() {
        val v = play(runJson { o -> o.moveTo(o.roomOf("BOSS"), 7.5f, 6f); o.strongCat() })
        val g = v.game()
        val boss = g.boss!!
        // Fights only until the boss is hurt, so a frame can be captured while it still lives.
        fightUntil(v, g) { boss.hp < boss.maxHp }
        v.nextFrame()
        // its HP bar is drawn at the bottom while it lives
        val shot = screenshot("boss")
        val dp = v.resources.displayMetrics.density
        // Samples 3 dp inside the left end of the boss HP bar, which starts at 30% of the width,
        // 16 dp above the bottom; it must be the bar's red.
        assertEquals(Color.rgb(230, 50, 60), shot.getPixel((shot.width * 0.3f + 3 * dp).toInt(), (shot.height - 16 * dp).toInt()))
        fightUntil(v, g) { boss.dead }
        assertTrue(g.room.trapdoor); assertTrue(g.room.pedestals.isNotEmpty())
        // Walks toward (7.5, 2), where the trapdoor is stepped on.
        v.stick(true, 7.5f - g.p.x, 2f - g.p.y)
        waitFor { g.floorNum == 2 }
        v.letGo()
        assertEquals(g.floor.start, g.room)
    }

    /**
     * Leaving the start room autosaves to slot 0; a Game rebuilt from that JSON must be in the
     * same room with the same items, coins and active item.
     */
    @Test fun autosaveRestoresTheSameRun() {
        val v = play(runJson { o -> o.withItems(listOf(7, 17)).put("coins", 4).put("active", 53) })
        val g = v.game()
        val d = (0..3).first { g.doorOpen(it) }
        v.stick(true, DX[d].toFloat(), DY[d].toFloat())
        waitFor { g.room !== g.floor.start }
        v.letGo()
        val r = Game(RecFx(), saved = JSONObject(synchronized(g) { Save.loadRun(0)!! }))
        assertEquals(g.room.gx to g.room.gy, r.room.gx to r.room.gy)
        assertEquals(listOf(7, 17), r.p.items)
        // spread 1 and the same maxHp are re-derived from items 7 and 17 when the save loads.
        assertEquals(1, r.p.spread); assertEquals(g.p.maxHp, r.p.maxHp)
        assertEquals(4, r.p.coins); assertEquals(53, r.p.active)
        // The restored position is the cat's place in the new room, not the start room's 7.5.
        assertNotEquals(7.5f, r.p.x)
    }
}
