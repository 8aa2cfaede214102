/*
 * UI tests that drive MainActivity's Compose screens as a user would: they click labelled buttons,
 * then check the text shown and what Save holds. Runs are put into slots with saveSlot, and tests
 * that save after launching close and relaunch the scenario before looking at the slots. gameView
 * creates the view's host surface and waits for a first drawn frame. HUD buttons are tapped at the
 * rectangles the renderer laid out. Save's run counters and codex sets carry across tests, so
 * tests read them first and compare the changes.
 */
package com.selsarel.dungeon

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import androidx.lifecycle.Lifecycle
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.Items
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class])
class ScreenJobsTest : AppTest() {

    /**
     * Slot 2 is empty, so starting there asks nothing and autosaves at once. Slot 1 holds a run,
     * so starting there asks first: cancel keeps the old JSON and opens no game, and confirming
     * overwrites it.
     */
    @Test fun newGameStartsInEmptySlotAndAsksBeforeOverwriting() {
        launch()
        click("📱 바로 새 게임")
        click("저장 칸 2")
        assertEquals(1, gameView().game().floorNum)
        assertNotNull(Save.loadRun(1))

        val old = runJson(7)
        saveSlot(0, old)
        scenario.close(); launch()
        click("📱 바로 새 게임")
        click("저장 칸 1")
        assertTrue(shown("저장 칸 1에 새로 시작할까요?"))
        click("취소")
        assertEquals(old, Save.loadRun(0))
        assertNull(gameViewOrNull())
        click("저장 칸 1")
        click("덮어쓰고 시작")
        gameView()
        assertNotEquals(old, Save.loadRun(0))
    }

    @Test fun continueResumesTheSavedRun() {
        launch()
        // The load button is disabled while every slot is empty.
        compose.onNodeWithText("📁 불러오기").assertIsNotEnabled()
        saveSlot(2, runJson { o ->
            o.put("floor", 2); o.put("px", 3.25).put("py", 5.5)
            o.withItems(listOf(0, 3)).put("coins", 9)
        })
        scenario.close(); launch()
        click("📁 불러오기")
        click("저장 칸 1")   // empty: nothing happens
        assertTrue(shown("불러올 칸을 고르세요"))
        click("저장 칸 3")
        val g = gameView().game()
        // The floor, items, coins and position all come from slot 3's JSON.
        assertEquals(2, g.floorNum)
        assertEquals(listOf(0, 3), g.p.items)
        assertEquals(9, g.p.coins)
        assertEquals(3.25f, g.p.x, 1e-4f)
        assertEquals(2.5f, g.p.dmg, 1e-4f)
        assertEquals(0.18f, g.p.shotSize, 1e-4f)   // the items' effects are applied again: 0.13 + 0.05
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured for real
    @Test fun deleteEmptiesTheSlot() {
        saveSlot(0, runJson(), items = (0 until 12).toList())   // the emojis take two lines
        launch()
        click("📁 불러오기")
        // The delete button is scrolled into view before clicking, since the two-line emoji row
        // can push it down.
        compose.onNodeWithText("지우기").performScrollTo().performClick(); compose.waitForIdle()
        assertTrue(shown("저장 칸 1을 지울까요?"))
        click("확인")
        assertNull(Save.loadRun(0))
        assertTrue(shown("비어 있음"))
    }

    @Test fun winEndsTheRunOnTheResultScreenAndRetryStartsAgain() {
        // runs and wins are read first, so the increase of one each can be checked.
        val runs = Save.runs; val wins = Save.wins
        play(runJson { o ->
            o.put("floor", 3).put("kills", 7).put("time", 65.0)
            val boss = o.roomOf("BOSS").put("cleared", true).put("trapdoor", true)
            o.moveTo(boss, 7.5f, 2f)
            o.withItems(listOf(0, 7))
        })
        // Standing on an open trapdoor on floor 3 wins at once; the result shows 65 s as 1:05, and
        // the slot is cleared.
        waitFor { shown("탈출 성공! 🎉") }
        assertTrue(shown("시간 1:05 · 잡은 적 7마리 · 아이템 2개"))
        assertNull(Save.loadRun(0))
        assertEquals(runs + 1, Save.runs)
        assertEquals(wins + 1, Save.wins)
        // The finished run's items join the codex.
        assertTrue(Save.found().containsAll(listOf(0, 7)))
        // Retry starts a fresh floor-1 run that autosaves to slot 0 again.
        click("랭킹 다시 도전")
        assertEquals(1, gameView().game().floorNum)
        assertNotNull(Save.loadRun(0))
    }

    @Test fun deathEndsTheRunAsALoss() {
        val runs = Save.runs; val wins = Save.wins
        // At 1 hp in floor 2's boss room the cat dies; the loss counts a run but not a win, and it
        // clears the slot.
        val g = play(runJson { o ->
            o.put("floor", 2)
            o.moveTo(o.roomOf("BOSS"), 7.5f, 2.2f)
            o.player().put("hp", 1)
        }).game()
        waitFor { shown("지하 2층에서 쓰러졌어요") }
        assertTrue(g.finished)
        assertNull(Save.loadRun(0))
        assertEquals(runs + 1, Save.runs)
        assertEquals(wins, Save.wins)
        click("홈으로")
        assertTrue(shown("📱 바로 새 게임"))
    }

    @Test fun pauseResumesSavesAndExitsAndLeavingTheAppPauses() {
        launch()
        click("📱 바로 새 게임")
        click("저장 칸 1")
        var v = gameView(); var g = v.game()
        // The pause button pauses and resume unpauses. From the pause menu, save returns to the
        // title with the current run stored exactly.
        v.tap(v.renderer().pauseBtn)
        assertTrue(g.paused)
        v.tap(v.renderer().resumeBtn)
        assertFalse(g.paused)
        v.tap(v.renderer().pauseBtn)
        v.tap(v.renderer().saveBtn)
        assertTrue(shown("📱 바로 새 게임"))
        assertEquals(g.toJson().toString(), Save.loadRun(0))

        click("📁 불러오기")
        click("저장 칸 1")
        v = gameView(); g = v.game()
        // Moving the activity back to STARTED pauses the game; exit then ends the run as a loss
        // and clears the slot.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(g.paused)
        scenario.moveToState(Lifecycle.State.RESUMED)
        v.tap(v.renderer().exitBtn)
        assertTrue(shown("지하 1층에서 쓰러졌어요"))
        assertNull(Save.loadRun(0))
    }

    /**
     * The bag button pauses and lists the 6 items, showing item 0 held twice as ×2; closing it
     * unpauses.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured for real
    @Test fun bagShowsTheRunAndClosingResumes() {
        val v = play(runJson { o ->
            o.withItems(listOf(4, 23, 11, 0, 0, 15)).put("active", 53)
        })
        val g = v.game()
        v.tap(v.renderer().bagBtn)
        assertTrue(g.paused)
        assertTrue(shown("🎒 내 아이템 6개"))
        // each summary label and value has its own column, none squeezed
        for (t in synchronized(g) { g.summaryLines() }.flatMap { it.toList() }) {
            val box = compose.onNodeWithText(t).getUnclippedBoundsInRoot()
            assertTrue(t, box.width > 0.dp && box.height <= 300.dp)
        }
        val list = compose.onNode(hasScrollAction())
        for (t in listOf(Combos.get(0).name, Combos.get(1).desc, Items.get(10).emoji,
                Items.get(53).name, "→ " + Items.get(53).desc, Items.get(0).name + "  ×2")) {
            list.performScrollToNode(hasText(t))
        }
        click("닫기")
        assertFalse(g.paused)
        assertFalse(shown("🎒 내 아이템 6개"))
    }

    @Test fun codexShowsFoundItemsAndCombosAndHowTo() {
        // Records item 5 and combo 3 as found, so the codex shows item 5's name, while unfound
        // items show ???.
        Save.finish(1, false, 10f, listOf(5), listOf(3))
        launch()
        click("📖 접두사 도감")
        assertTrue(shown("아이템 ${Save.found().size}/${Items.all.size}"))
        assertTrue(shown(Items.get(5).name))
        assertTrue(shown("???"))
        click("✨ 조합 ${Save.foundCombos().size}/${Combos.all.size}")
        assertTrue(shown("✨ ${Combos.get(3).name}"))
        click("🕹 조작법")
        assertTrue(shown("1. 아이템 효과는 전부 더해져요"))
        click("◀ 뒤로")
        assertTrue(shown("📱 바로 새 게임"))
    }

    @Test fun autosavedSlotCardShowsTheRun() {
        // With 15 items, the card shows the first 12 emojis and then +3. hp 5 of maxHp 6 shows as
        // 2.5 of 3 hearts, two hp to a heart, and 65 s starts with 1:0.
        val items = (0 until 15).toList()
        val v = play(runJson { o ->
            o.put("floor", 2).put("time", 65.0)
            o.withItems(items).put("hp", 5).put("maxHp", 6)
        })
        v.tap(v.renderer().pauseBtn)
        v.tap(v.renderer().saveBtn)
        click("📁 불러오기")
        assertTrue(shown("지하 2층"))
        assertTrue(shown("♥ 2.5 / 3칸 · 1:0", substring = true))
        assertTrue(shown(items.take(12).joinToString("") { Items.get(it).emoji } + " +3"))
        assertTrue(shown("저장: ", substring = true))
    }
}
