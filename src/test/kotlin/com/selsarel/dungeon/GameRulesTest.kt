/*
 * Checks the game's rules on Game alone, with no view. Each test builds a Game seeded with
 * Random(1), edits its player, room and lists directly, then advances it with step, which calls
 * update at 1/60 s as the loop does. RecFx records every sound, so tests assert which events
 * fired. Saved runs come from runJson and are fed back through the saved argument, the same load
 * path the app uses. Helpers add mobs with no spawn wait, count copies of an item left in the
 * pool, and walk through a door until the room changes.
 */
package com.selsarel.dungeon

import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.DX
import com.selsarel.dungeon.game.DY
import com.selsarel.dungeon.game.Game
import com.selsarel.dungeon.game.Items
import com.selsarel.dungeon.game.Mob
import com.selsarel.dungeon.game.Pedestal
import com.selsarel.dungeon.game.Pickup
import com.selsarel.dungeon.game.RoomType
import com.selsarel.dungeon.game.Shot
import com.selsarel.dungeon.game.Snd
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the game jobs rest on, driven through Game's own update as the loop drives it. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /**
     * JUnit makes a new instance per test, so sounds gather across every Game one test builds but
     * not across tests.
     */
    private val fx = RecFx()
    private fun game(json: String? = null) = Game(fx, Random(1), saved = json?.let { JSONObject(it) })
    /**
     * Runs floor(seconds × 60) updates, at least one; maxOf covers the default 1/60 s, whose
     * product with 60 may land just under 1 and truncate to 0. For example 0.6 s gives 36 updates
     * and 1.4 s gives 84.
     */
    private fun Game.step(seconds: Float = 1 / 60f) = repeat(maxOf(1, (seconds * 60).toInt())) { update(1 / 60f) }
    /**
     * Counts copies of id still in the pool, read back through toJson.
     */
    private fun Game.poolCount(id: Int) = toJson().getJSONArray("pool").let { a -> (0 until a.length()).count { a.getInt(it) == id } }
    /**
     * spawnT is set to 0, so the mob can touch the cat and be hit from the first update.
     */
    private fun Game.mobAt(x: Float, y: Float, hp: Float) = Mob(0, x, y, hp, 0.32f, false).also { it.spawnT = 0f; mobs.add(it) }
    /**
     * The first side whose door is open; throws if none is.
     */
    private fun Game.openDoor() = (0..3).first { doorOpen(it) }

    @Test fun pickupsAndPrices() {
        val g = game(); val p = g.p
        g.room.pickups.add(Pickup(Pickup.COIN, p.x, p.y)); g.step()
        assertEquals(1, p.coins)
        p.lucky = true
        // With lucky a coin is worth 2, so 1 + 2 = 3.
        g.room.pickups.add(Pickup(Pickup.COIN, p.x, p.y)); g.step()
        assertEquals(3, p.coins)
        // At full hp the heart is left on the floor; once hp drops to 3 it is picked up on the
        // next update and heals 2, to 5.
        g.room.pickups.add(Pickup(Pickup.HEART, p.x, p.y)); g.step()
        assertEquals(1, g.room.pickups.size)            // full hp: the heart stays
        p.hp = 3; g.step()
        assertEquals(5, p.hp); assertTrue(g.room.pickups.isEmpty())
        g.room.pickups.add(Pickup(Pickup.KEY, p.x, p.y)); g.room.pickups.add(Pickup(Pickup.BOMB, p.x, p.y)); g.step()
        assertEquals(2, p.keys); assertEquals(2, p.bombs)
        // shop wares: too few coins leaves the ware and the coins, and says what it costs
        p.coins = 4
        g.room.pickups.add(Pickup(Pickup.BOMB, p.x, p.y, price = 5)); g.step()
        assertEquals(4, p.coins); assertEquals(2, p.bombs)
        assertTrue(g.texts.any { it.text.contains("5") })
        p.coins = 5; g.step()
        assertEquals(0, p.coins); assertEquals(3, p.bombs)
        // 🧀 halves prices, rounding up; free stays free
        assertEquals(15, g.price(15))
        p.discount = true
        // Halving rounds up: 15 → 8, 5 → 3, 3 → 2, and 0 stays 0.
        assertEquals(listOf(8, 3, 2, 0), listOf(15, 5, 3, 0).map { g.price(it) })
        // The 15-coin pedestal costs 8 with the discount, so 7 coins are refused; at 8 coins, 0.6
        // s of updates buy item 0 and leave 0.
        p.coins = 7
        g.room.pedestals.add(Pedestal(0, p.x, p.y, coins = 15)); g.step()
        assertEquals(emptyList<Int>(), p.items)
        p.coins = 8; g.step(0.6f)
        assertEquals(listOf(0), p.items); assertEquals(0, p.coins)
        // a pedestal paid in hearts needs one heart left over
        p.maxHp = 2; p.hp = 2
        g.room.pedestals.add(Pedestal(3, p.x, p.y, hearts = 1)); g.step(0.6f)
        assertEquals(listOf(0), p.items)
        p.maxHp = 6; g.step()
        assertEquals(listOf(0, 3), p.items); assertEquals(4, p.maxHp)
    }

    @Test fun itemsStackUpToTheirLimitAndCombosAreFound() {
        val g = game(); val p = g.p
        // Each copy of item 0 adds 1 dmg: 2, 3, 4. The pool count goes 2, 3, 3, because a copy is
        // put back only while fewer than the limit are held.
        repeat(3) { k ->
            g.room.pedestals.add(Pedestal(0, p.x, p.y)); g.step()
            assertEquals(k + 2f, p.dmg, 1e-4f)
            // owned fewer times than its limit, the item goes back into the pool
            assertEquals(if (k < 2) k + 2 else 3, g.poolCount(0))
        }
        g.room.pedestals.add(Pedestal(4, p.x, p.y)); g.step()
        assertEquals(1, g.poolCount(4))                  // no stacking: not put back
        assertTrue(p.homing)
        // With item 4 held, combosWith(23) already lists combo 0 before item 23 is taken.
        assertEquals(listOf(Combos.get(0)), g.combosWith(23))
        // The pedestal is one unit to the right, so the first update only previews it; moving the
        // cat onto it takes it.
        g.room.pedestals.add(Pedestal(23, p.x + 1f, p.y)); g.step()
        assertEquals(23, g.nearPedestal()!!.item)       // what the preview panel shows
        p.x += 1f; g.step()
        assertEquals(listOf(0), p.combos)
        assertEquals(2, p.chainCount)
        assertTrue(g.banner.contains(Combos.get(0).name))
        // a restored run finds its combos again, without a banner
        val r = game(g.toJson().toString())
        assertEquals(listOf(0), r.p.combos); assertEquals(2, r.p.chainCount)
        assertFalse(r.banner.contains(Combos.get(0).name))
    }

    @Test fun doorsOpenWhenClearedAndLockedOnesTakeAKey() {
        val g = game(); val p = g.p
        val d = g.openDoor()
        val next = g.floor.neighbor(g.room, d)!!
        g.room.cleared = false
        assertFalse(g.doorOpen(d))
        g.room.cleared = true
        next.locked = true; p.keys = 0
        assertFalse(g.doorOpen(d))
        // With no key, walking into the locked door keeps the cat in the start room. With one key,
        // the door opens, the key is spent and the lock is cleared.
        walk(g, d, 2f)
        assertEquals(g.floor.start, g.room)
        p.keys = 1
        walk(g, d, 3f)
        assertEquals(next, g.room)
        assertEquals(0, p.keys); assertFalse(next.locked)
        assertTrue(Snd.DOOR in fx.sounds)
        // p comes in beside the opposite door, which leads back
        assertEquals(listOf(7.5f to 7.25f, 0.75f to 4f, 7.5f to 0.75f, 14.25f to 4f)[d], p.x to p.y)
        assertEquals(g.floor.start, g.floor.neighbor(g.room, (d + 2) % 4))
    }

    /**
     * Holds the move input along side d. Updates stop as soon as the room changes, so the cat is
     * left just inside the new room, and the input is then released.
     */
    private fun walk(g: Game, d: Int, seconds: Float) {
        g.moveX = DX[d].toFloat(); g.moveY = DY[d].toFloat()
        val from = g.room
        repeat((seconds * 60).toInt()) { if (g.room === from) g.update(1 / 60f) }
        g.moveX = 0f; g.moveY = 0f
    }

    @Test fun hitsShieldRevivalAndDeath() {
        val g = game(); val p = g.p
        // A 1-dmg enemy shot (mine false) placed on the cat, then one update.
        val hit = { g.shots.add(Shot(p.x, p.y, 0f, 0f, 1f, 0.14f, 6f, false)); g.step() }
        hit()
        assertEquals(5, p.hp); assertTrue(p.invuln > 0f); assertTrue(Snd.HURT in fx.sounds)
        hit()
        assertEquals(5, p.hp)                              // invulnerable
        p.invuln = 0f; p.shieldReady = true
        // A ready shield absorbs the hit without hp loss and is used up.
        hit()
        assertEquals(5, p.hp); assertFalse(p.shieldReady)
        // With one life left, a lethal hit spends the life and the cat comes back at 4 hp, still
        // in PLAY.
        p.invuln = 0f; p.hp = 1; p.lives = 1
        hit()
        assertEquals(4, p.hp); assertEquals(0, p.lives); assertEquals(Game.State.PLAY, g.state)
        p.invuln = 0f; p.hp = 1
        // With no lives left, the state becomes DEAD, but finished turns true only END_DELAY
        // seconds later.
        hit()
        assertEquals(Game.State.DEAD, g.state)
        assertFalse(g.finished)
        g.step(Game.END_DELAY + 0.1f)
        assertTrue(g.finished)
        // a mob's touch hurts too
        val h = game(); h.mobAt(h.p.x, h.p.y, 5f); h.step()
        assertEquals(5, h.p.hp)
    }

    @Test fun shotsKillMobsAndAClearedRoomRewards() {
        val g = game(); val p = g.p
        // onSave captures the JSON autosaved when the room clears.
        var saved = ""; g.onSave = { saved = it }
        g.room.cleared = false
        val m = g.mobAt(p.x + 3f, p.y, 2f)
        p.active = 57; p.charge = 0
        p.crown = true; p.roomGift = true
        // aimX 1 fires right, at the mob 3 units away. Up to 90 updates run, and stepping stops
        // once the room clears.
        g.aimX = 1f
        repeat(90) { if (!g.room.cleared) g.step() }
        assertTrue(m.dead); assertEquals(1, g.kills)
        assertTrue(Snd.SHOOT in fx.sounds); assertTrue(Snd.KILL in fx.sounds)
        assertTrue(g.room.cleared)
        assertEquals(1, p.charge)                         // a cleared room charges the active item
        assertTrue(Snd.CLEAR in fx.sounds)
        // unhurt with the crown: +0.1 and three coins; the gift drops too, and the autosave keeps them
        assertEquals(1.1f, p.dmg, 1e-4f)
        val r = game(saved)
        assertEquals(1.1f, r.p.dmg, 1e-4f)
        // Four pickups: three crown coins and the roomGift drop, present in the autosaved room as
        // well.
        assertEquals(4, g.room.pickups.size); assertEquals(4, r.room.pickups.size)
    }

    @Test fun saveAndRestoreKeepTheRun() {
        val g = game(); val p = g.p
        for (id in listOf(0, 7, 17, 40)) { g.room.pedestals.add(Pedestal(id, p.x, p.y)); g.step() }
        p.coins = 12; p.keys = 3; p.bombs = 4; p.active = 53; p.charge = 2; p.hp = 5
        walk(g, g.openDoor(), 3f)
        assertNotEquals(g.floor.start, g.room)
        val saved = g.toJson().toString()
        val r = game(saved)
        // The round trip must give back identical JSON, so every saved field is read back on load.
        assertEquals(saved, r.toJson().toString())
        assertEquals(g.room.gx, r.room.gx); assertEquals(g.room.gy, r.room.gy)
        assertEquals(listOf(0, 7, 17, 40), r.p.items)
        // dmg, spread and discount are re-derived from items 0, 7, 17 and 40; maxHp 8 comes from
        // them as well.
        assertEquals(2f, r.p.dmg, 1e-4f); assertEquals(1, r.p.spread); assertTrue(r.p.discount)
        assertEquals(5, r.p.hp); assertEquals(8, r.p.maxHp)
        assertEquals(53, r.p.active); assertEquals(2, r.p.charge)
    }

    @Test fun activeItemsAndRefusalsKeepTheCharge() {
        // A game holding the active item id with the full charge Items gives it.
        fun holding(id: Int): Game = game().also { it.p.active = id; it.p.charge = Items.get(id).charge }
        // not charged: refused
        holding(57).let { g -> g.p.charge = 1; g.useActive(); assertEquals(0, g.p.coins); assertEquals(1, g.p.charge) }
        holding(57).let { g -> g.useActive(); assertEquals(8, g.p.coins); assertEquals(0, g.p.charge) }
        // Item 53 heals: refused at full hp; from hp 3 it heals to 6 and spends all 4 charge.
        holding(53).let { g ->
            g.useActive(); assertEquals(4, g.p.charge)        // full hp: refused
            g.p.hp = 3; g.useActive(); assertEquals(6, g.p.hp); assertEquals(0, g.p.charge)
        }
        // Item 52 rerolls pedestals; with none in the room it keeps its 3 charge.
        holding(52).let { g ->
            g.useActive(); assertEquals(3, g.p.charge)        // nothing to reroll
            g.room.pedestals.add(Pedestal(5, 3f, 3f)); g.useActive()
            assertNotEquals(5, g.room.pedestals.single().item); assertEquals(0, g.p.charge)
        }
        holding(54).let { g ->
            val m = g.mobAt(2f, 2f, 5f); g.useActive(); g.step(1f)
            assertEquals(2f, m.x, 1e-4f); assertTrue(g.freezeT > 0f)
        }
        holding(55).let { g ->
            g.useActive(); assertEquals(2, g.p.charge)        // no mobs: refused
            // Item 55 hits a mob for 17: 30 → 13. With no mobs it is refused.
            val m = g.mobAt(2f, 2f, 30f); g.useActive()
            assertEquals(30f - 17f, m.hp, 1e-4f); assertEquals(0, g.p.charge)
        }
        // Item 56 is refused in an uncleared room; in a cleared one it moves the cat to a treasure
        // or shop room.
        holding(56).let { g ->
            g.room.cleared = false; g.useActive(); assertEquals(2, g.p.charge)
            g.room.cleared = true; g.useActive()
            assertNotEquals(g.floor.start, g.room); assertTrue(g.room.type == RoomType.TREASURE || g.room.type == RoomType.SHOP)
        }
        holding(58).let { g ->
            g.useActive(); assertTrue(g.cloneT > 0f)
            // Item 58 sets cloneT, after which one aimed update fires two player shots.
            g.aimX = 1f; g.step(); assertEquals(2, g.shots.count { it.mine })
        }
    }

    @Test fun bombsHurtBreakRocksAndRevealTheSecretRoom() {
        val g = game(); val p = g.p
        assertEquals(1, p.bombs)
        val d = (0..3).first { g.room.doors[it] }
        val room = g.room
        room.hidden[d] = true
        // Stands the cat by side d's door and puts rock in the cell to its right, or in column 13
        // at the right wall. For d 0 the cat is at (7.5, 1), so the rock is cell (8, 1).
        p.x = if (d == 1) 14f else if (d == 3) 1f else 7.5f
        p.y = if (d == 0) 1f else if (d == 2) 7f else 4f
        val ri = if (p.x > 13f) 13 else p.x.toInt() + 1; val rj = p.y.toInt()
        room.rock[ri][rj] = true
        val m = g.mobAt(p.x, p.y, 20f)
        // A second placeBomb with no bombs left adds nothing.
        g.placeBomb()
        assertEquals(0, p.bombs); assertEquals(1, g.bombs.size)
        g.placeBomb(); assertEquals(1, g.bombs.size)     // no bombs left
        // invuln 99 keeps the blast off the cat; 1.4 s of updates lets the bomb go off.
        p.invuln = 99f
        g.step(1.4f)
        // The blast deals 13 to the mob on it: 20 → 7. It also breaks the rock and reveals side d.
        assertEquals(20f - 13f, m.hp, 1e-3f)
        assertFalse(room.isRock(ri, rj))
        assertFalse(room.hidden[d])
        assertTrue(Snd.BOOM in fx.sounds)
    }

    @Test fun arcadeTakesThreeCoins() {
        val g = game(); val p = g.p
        g.room.type = RoomType.ARCADE
        // At the machine, 2 coins do nothing; 3 coins start a play, and after 1.3 s slotText is
        // set, leaving either 0 coins or 0 + 5.
        p.x = g.slotX; p.y = g.slotY
        p.coins = 2; g.step()
        assertEquals(2, p.coins); assertEquals("", g.slotText)
        p.coins = 3; g.step(1.3f)
        assertNotEquals("", g.slotText)
        assertTrue(p.coins == 0 || p.coins == 5)
    }

    @Test fun bossDownOpensTheTrapdoorToTheNextFloorAndWinsOnTheLast() {
        val json = runJson { o -> o.moveTo(o.roomOf("BOSS"), 7.5f, 6f) }
        val g = game(json); val p = g.p
        val boss = g.boss!!
        assertTrue(Snd.BOSS in fx.sounds)
        p.invuln = 99f
        g.step(1.3f)
        // The boss is left at 0.5 hp and a 1-dmg player shot is placed on it, so one update kills
        // it. The boss reference clears, and the room opens a trapdoor with pedestals.
        boss.hp = 0.5f
        g.shots.add(Shot(boss.x, boss.y, 0f, 0f, 1f, 0.2f, 1f, true)); g.step()
        assertNull(g.boss)
        assertTrue(g.room.cleared); assertTrue(g.room.trapdoor)
        assertTrue(g.room.pedestals.isNotEmpty())
        // Standing at (7.5, 2), on the trapdoor, moves the cat to floor 2's start room in one
        // update.
        p.x = 7.5f; p.y = 2f; g.step()
        assertEquals(2, g.floorNum)
        assertEquals(g.floor.start, g.room)
        // on the last floor the trapdoor wins the run
        val last = game(runJson { o ->
            o.put("floor", 3); o.moveTo(o.roomOf("BOSS").put("cleared", true).put("trapdoor", true), 7.5f, 2f)
        })
        last.step()
        assertEquals(Game.State.WIN, last.state)
        assertTrue(Snd.WIN in fx.sounds)
    }
}
