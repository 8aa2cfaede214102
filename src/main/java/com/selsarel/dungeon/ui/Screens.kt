/*
 * Builds every screen of the game in Compose and switches between them through one navigation
 * state. App keeps the current Scr and gives each screen a go callback. The usual path runs Title
 * → Slots → Play → Result and back, and Book is reached from the title. Screens read slot
 * summaries and found lists from Save during composition, so a change made through Save appears at
 * the next recomposition. PlayScreen owns the running Game: it restores or creates the game,
 * attaches the autosave hook that writes both the run and its slot summary, and hosts GameView;
 * when the run ends it clears the slot and records the result before showing Result, and its bag
 * dialog reads the live game under the game's lock while the run is paused.
 */
package com.selsarel.dungeon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selsarel.dungeon.Save
import com.selsarel.dungeon.Sfx
import com.selsarel.dungeon.game.ComboDef
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.Game
import com.selsarel.dungeon.game.GameView
import com.selsarel.dungeon.game.ItemDef
import com.selsarel.dungeon.game.Items
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Bg is also the bottom colour of the title gradient, so the backdrop fades into it, and the
 * bag dialog's surface. Card and Soft are shared with BagDialogItem.
 */
private val Bg = Color(0xFF1A1412)
val Card = Color(0xFF2B211C)
/**
 * Accent is also the theme's primary colour, so default Buttons and selected chips pick it up, and
 * it marks each call-to-action prompt.
 */
private val Accent = Color(0xFFFFA726)
val Soft = Color(0xFFD7CCC8)

/**
 * Root composable: it installs the dark theme built from this file's colours and the full-screen
 * Bg surface that every screen draws on.
 */
@Composable
fun App(sfx: Sfx) {
    // Navigation is this single value with no back stack, so each screen must name its destination
    // explicitly through go.
    var scr by remember { mutableStateOf<Scr>(Scr.Title) }
    // Remembered once, so the same lambda instance is passed on every recomposition; it only
    // writes scr, which triggers the recomposition that swaps screens.
    val go = remember { { s: Scr -> scr = s } }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = Color.Black,
            background = Bg, surface = Card
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
            // Binding s lets the smart cast reach the cases that carry data (Slots, Play, Result);
            // Title and Book carry nothing and are matched by identity.
            when (val s = scr) {
                Scr.Title -> TitleScreen(go)
                is Scr.Slots -> SlotScreen(s.newGame, go)
                Scr.Book -> BookScreen(go)
                is Scr.Play -> PlayScreen(s, sfx, go)
                is Scr.Result -> ResultScreen(s, go)
            }
        }
    }
}

// Formats a time in seconds as m:ss.
private fun mmss(t: Float): String {
    // Truncates rather than rounds: 125.7 s gives s = 125, shown as 2:05. Minutes are not capped,
    // so 3700 s shows as 61:40.
    val s = t.toInt(); return "%d:%02d".format(s / 60, s % 60)
}

@Composable
fun SlotScreen(newGame: Boolean, go: (Scr) -> Unit) {
    var version by remember { mutableStateOf(0) }               // bumps to re-read the slots after a clear
    var ask by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }   // slot awaiting confirm (slot to overwrite?)
    // 저장 시각을 한국식으로.
    val fmt = remember {
        // Remembered so the formatter is built once for this screen, not on each recomposition
        // that redraws the cards.
        SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA)
    }
    // Reading it makes the cards recompose (and re-read Save) after a clear.
    version
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { go(Scr.Title) }) { Text("← 돌아가기") }
            Text(
                if (newGame) "어느 칸에 새로 시작할까요?" else "불러올 칸을 고르세요",
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
        }
        // The row takes all the height left under the header, and each card has weight 1f, so the
        // SLOTS cards split the width equally.
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card calls Save.info again on composition. Summaries are not cached in state,
            // which is why bumping version is enough to refresh them.
            for (slot in 0 until Save.SLOTS) {
                val info = Save.info(slot)             // null = empty
                // Continue needs stuff to continue; new-game works on any slot (overwrite confirms).
                val enabled = newGame || info != null
                // The card is clickable in every state; the when below decides what a click does,
                // so a disabled card just does nothing.
                Surface(
                    onClick = {
                        when {
                            // Click outcomes: continue on an empty slot does nothing; continue on
                            // an occupied slot loads the saved run; new game on an empty slot
                            // starts fresh; new game on an occupied slot only opens the overwrite
                            // confirmation.
                            !enabled -> {}                 // empty continue — inactive
                            !newGame -> go(Scr.Play(slot, true))
                            info == null -> go(Scr.Play(slot, false))
                            else -> ask = slot to true             // overwrite → confirm dialog
                        }
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    shape = RoundedCornerShape(18.dp),
                    // 카드 자체 색으로 분기 — 점유/빈 칸은 글자 톤으로 한번 더 (info==null → Soft).
                    color = if (info != null) Card else Card.copy(alpha = 0.55f),
                ) {
                    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Slots are zero-based in code and numbered from 1 on screen.
                        Text("저장 칸 ${slot + 1}", color = Color(0xFFA1887F), fontSize = 14.sp)
                        if (info == null) {
                            Text("비어 있음", color = Soft, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            if (newGame) Text("눌러서 시작", color = Accent, fontSize = 14.sp)
                        } else {
                            Text("지하 ${info.floor}층", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            // hp uses float division and maxHp integer division, so hp = 5 and
                            // maxHp = 8 show as "2.5 / 4". A summary with maxHp 0 skips the whole
                            // line, time included.
                            if (info.maxHp > 0) {
                                Text(
                                    "♥ ${info.hp / 2f} / ${info.maxHp / 2}칸 · ${mmss(info.time)}",
                                    color = Soft, fontSize = 14.sp,
                                )
                            }
                            // Inventory emojis, up to 12 then +N — a glanceable loadout, not just a count.
                            val loot = if (info.items.isEmpty()) "아이템 없음" else
                                info.items.take(12).joinToString("") { Items.get(it).emoji } +
                                    if (info.items.size > 12) " +${info.items.size - 12}" else ""
                            // With 15 items the text is the first 12 emojis plus " +3". Duplicates
                            // are not merged, so each copy of an item takes one of the 12 places.
                            Text(loot, color = Color.White, fontSize = 18.sp)
                            // 마지막 저장 시각 — savedAt=0이면 줄 자체를 생략.
                            if (info.savedAt > 0L) {
                                // savedAt is treated as epoch milliseconds, as Date expects.
                                Text(
                                    "저장: ${fmt.format(Date(info.savedAt))}",
                                    color = Color(0xFFA1887F), fontSize = 12.sp,
                                )
                            }
                            // The spacer takes the leftover card height, pushing the prompt and
                            // the delete button to the bottom; a card too full for that scrolls.
                            Spacer(Modifier.weight(1f))
                            Text(
                                if (newGame) "누르면 덮어써요" else "눌러서 이어하기",
                                color = Accent, fontSize = 14.sp,
                            )
                            // 이 칸을 지우는 버튼 — 확인 창을 거칩니다.
                            TextButton(
                                onClick = { ask = slot to false }
                            ) { Text("지우기") }
                        }
                    }
                }
            }
        }
    }

    // ask also controls the dialog's visibility: any non-null pair shows it, and cancel, an
    // outside tap or confirm sets it back to null. The Boolean separates the overwrite flow from a
    // card click from the plain delete triggered by the card's button.
    ask?.let { (slot, overwrite) ->
        // 확인 시 Save.clearRun()으로 칸을 비운 뒤 — overwrite면 새 게임으로, 아니면 version++로 카드를 다시 읽음.
        AlertDialog(
            onDismissRequest = { ask = null },
            confirmButton = {
                TextButton(onClick = {
                    Save.clearRun(slot)
                    ask = null
                    if (overwrite) go(Scr.Play(slot, false)) else version++
                }) { Text(if (overwrite) "덮어쓰고 시작" else "확인") }
            },
            dismissButton = { TextButton(onClick = { ask = null }) { Text("취소") } },
            title = {
                Text(
                    if (overwrite) "저장 칸 ${slot + 1}에 새로 시작할까요?"
                    else "저장 칸 ${slot + 1}을 지울까요?"
                )
            },
            text = { Text("되돌릴 수 없어요.") },
        )
    }
}

@Composable
fun TitleScreen(go: (Scr) -> Unit) {
    // The background is applied before the padding, so the gradient into Bg covers the whole
    // screen including the 24 dp margin.
    Row(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF3B2A22), Bg))).padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width left beside the fixed 240 dp character
        // card.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
            Text("🐱 냥이 던전", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text("지하 3층까지 내려가 탈출하세요.\n방마다 적을 모두 잡으면 문이 열려요.\n아이템을 모을수록 총알이 점점 이상하고 강해져요!", color = Soft, fontSize = 15.sp)
            Text("왼손: 움직이기 · 오른손: 쏘는 방향", color = Accent, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both entry buttons go through the slot picker; the Boolean selects new-game mode
                // or load mode there.
                Button(onClick = { go(Scr.Slots(true)) }, Modifier.height(60.dp).width(170.dp)) {
                    Text("📱 바로 새 게임")
                }
                // Read during composition, so the load button's enabled state reflects Save as of
                // the title screen's last composition.
                val any = Save.anySaved()
                Button(onClick = { go(Scr.Slots(false)) }, Modifier.height(60.dp).width(150.dp), enabled = any,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF43A047), contentColor = Color.White)) {
                    Text("📁 불러오기")
                }
                OutlinedButton(onClick = { go(Scr.Book) }, Modifier.height(60.dp)) { Text("📖 접두사 도감") }
            }
        }
        // character card on the right
        Surface(Modifier.width(240.dp), shape = RoundedCornerShape(18.dp), color = Card) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🐱", fontSize = 80.sp)
                Text("냥이", color = Accent, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text("속도 3.0  ·  기본 사격", color = Soft, fontSize = 13.sp)
                Text("키우는 법:", color = Color(0xFF93C5FD), fontSize = 12.sp)
                Text("• 사격 = 오른손 방향\n• 왼손 = 이동\n• 🌀 다발탄 → 부채꼴로\n• 🔄 왕복탄 → 뒤따라옴\n• 🪃 부메랑 → 반환\n• ⚙️ 재조합 → 기어!", color = Soft, fontSize = 12.sp)
            }
        }
    }
}

/* ---------------- Play ---------------- */

@Composable
fun PlayScreen(s: Scr.Play, sfx: Sfx, go: (Scr) -> Unit) {
  val ctx = LocalContext.current
  // Keyed on s, so the Game, its save hook and the view below are rebuilt only when a different
  // Play value arrives, not on every recomposition.
  val game = remember(s) {
    // load is true only for continue; a fresh start or a retry ignores what the slot holds. If the
    // stored text fails to parse, or the Game constructor throws on it, runCatching yields null
    // and a new Game(sfx) is used, so a broken save falls back to a new run.
    val saved = if (s.load) Save.loadRun(s.slot) else null
    (saved?.let { runCatching { Game(sfx, saved = JSONObject(it)) }.getOrNull() }
      ?: Game(sfx))
      .also {
        // Attach before saveNow() so the initial write goes to this slot too.
        it.onSave = { run -> Save.saveRun(s.slot, run, Save.SlotInfo(s.slot, it.floorNum, it.p.items.toList(), it.time, System.currentTimeMillis(), it.p.hp, it.p.maxHp)) } // also write the menu summary + this slot
        // The summary built in onSave carries the floor, a copy of the items, the time, current
        // wall-clock milliseconds and hp/maxHp, which are the fields the slot cards display.
        it.saveNow()
      }
  }
  val finish = remember(game, s, go) { { // ends the run: clear the slot, fold the result into the profile, go to Result
    // The outcome is read from the game state first, at the moment finish runs.
    val won = game.state == Game.State.WIN
    // Clearing before returning to menus means a finished run, won or lost, is not offered for
    // continue afterwards.
    Save.clearRun(s.slot)
    // The list passed on includes active items seen during the run, not only items held. The
    // returned count of newly found entries is shown on the result screen.
    val newFound = Save.finish(game.floorNum, won, game.time, game.p.items + game.p.activeSeen, game.p.combos)
    // Items and combos are copied with toList, so the result screen keeps a fixed list even if the
    // game's collections change later.
    go(Scr.Result(s.slot, won, game.floorNum, game.time, game.kills, game.p.items.toList(), newFound, game.p.combos.toList()))
  } }
  // Keyed on s, so each new run starts with the bag closed.
  var bag by remember(s) { mutableStateOf(false) }
  // Built once per run. Saving and leaving goes straight to the title without touching the slot,
  // while both exit and finish run the same end-of-run path above.
  val view = remember(s) { GameView(ctx, game,
    onSaveExit = { go(Scr.Title) },   // back to the title screen
    onExit = finish,
    onFinish = finish,
    onBag = { bag = true }) }
  // Disabled back handler that would pause the run.
  BackHandler(enabled = false) { game.paused = true }
  // Pause the run when the app goes to the background.
  val lifecycle = LocalLifecycleOwner.current
  DisposableEffect(lifecycle) {
    // Only ON_PAUSE is handled here; when the app resumes, the game stays paused until something
    // else clears the flag.
    val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) game.paused = true }
    lifecycle.lifecycle.addObserver(obs)
    // Removing the observer on dispose (leaving the screen, or a new lifecycle owner) stops app
    // pauses from reaching a game that is no longer shown.
    onDispose { lifecycle.lifecycle.removeObserver(obs) }
  }
  // The factory returns the remembered instance, so the same GameView survives recompositions.
  AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
  // bagOpen = true repeats on every recomposition while the bag is shown. On close, the flag,
  // the view and the pause are all reset.
  if (bag) {
    view.bagOpen = true
    BagDialog(game) { bag = false; view.bagOpen = false; game.paused = false }
  }
}

/** In-run "Bag": everything you're carrying + combos (discovered vs. hints) + starting balance. Snapshot at open (the game is paused behind it). */
@Composable
private fun BagDialog(g: Game, onClose: () -> Unit) {
  // Snapshot the live model under the game's monitor — the loop thread mutates p.items/combos
  // (non-thread-safe) while we read them here/in summaryLines() on the UI thread.
  val items = synchronized(g) { g.p.items.toList() }
  // Each value is taken in its own synchronized block and copied into a new list, so the
  // composable works on values the loop thread does not touch afterwards.
  val found = synchronized(g) { g.p.combos.toList() }
  val summary = synchronized(g) { g.summaryLines() }
  val activeNow = synchronized(g) { g.p.active }
  // Counts per item id: items [3, 3, 7] give [(3, 2), (7, 1)].
  val grouped = items.groupingBy { it }.eachCount().toList()
  // A combo counts as almost complete only when it is undiscovered and exactly one of its two
  // ingredients is held. Holding both without discovering it, or holding neither, leaves it out.
  val almost = Combos.all.filter { c -> c.id !in found && (c.a in items).xor(c.b in items) }
  // usePlatformDefaultWidth = false lifts the platform's dialog width cap, so the 92% fractions
  // below size the dialog against the whole window.
  Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(
      shape = RoundedCornerShape(18.dp),
      color = Bg,
      modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.92f),
    ) {
      BagDialogContent(summary, found, almost, items, activeNow, grouped, onClose)
    }
  }
}

@Composable
fun ComboRow(c: ComboDef, have: Boolean, owned: List<Int> = emptyList(), known: Boolean = true) {
    // Both ingredients are resolved by id before drawing.
    val a = Items.get(c.a); val b = Items.get(c.b)
    // An owned combo gets a gold-brown background and a gold name; any other combo uses Card and
    // white.
    Row(Modifier.fillMaxWidth().background(if (have) Color(0xFF3A2E12) else Card, RoundedCornerShape(10.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // With known false, the emoji and the name are masked; the ingredient line and the
        // description below still render.
        Text(if (known) c.emoji else "❔", fontSize = 24.sp); Spacer(Modifier.width(10.dp))
        Column { Text(if (known) c.name else "???", color = if (have) Color(0xFFFFD54F) else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("${comboPart(have, owned, a)}  +  ${comboPart(have, owned, b)}", color = Soft, fontSize = 12.sp)
            Text("→ ${c.desc}", color = Accent, fontSize = 12.sp) }
    }
}

// An ingredient shows its emoji only once the combo or the item itself is owned
private fun comboPart(have: Boolean, owned: List<Int>, d: ItemDef) =
    if (have || d.id in owned) "${d.emoji} ${d.name}" else "❔ ${d.name}"

/** 탈출 성공·사망 결과 화면 — 결과 요약과 이번 판 아이템·완성한 조합 목록 */
@Composable
fun ResultScreen(r: Scr.Result, go: (Scr) -> Unit) {
    Row(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // The headline is gold for a win and red for a loss; a loss also names the floor
            // reached.
            Text(
                if (r.win) "탈출 성공! 🎉" else "지하 ${r.floor}층에서 쓰러졌어요",
                color = if (r.win) Color(0xFFFFD54F) else Color(0xFFFF8A80),
                fontSize = 32.sp, fontWeight = FontWeight.Bold,
            )
            Text("시간 ${mmss(r.time)} · 잡은 적 ${r.kills}마리 · 아이템 ${r.items.size}개", color = Color.White, fontSize = 16.sp)
            if (r.newFound > 0)
                Text("📖 도감에 새 아이템 ${r.newFound}개!", color = Accent, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Retry starts a new run in the slot the finished run used, with load false, so
                // nothing is restored.
                Button({ go(Scr.Play(r.slot, false)) }, modifier = Modifier.height(56.dp)) { Text("랭킹 다시 도전") }
                OutlinedButton({ go(Scr.Title) }, modifier = Modifier.height(56.dp)) { Text("홈으로") }
            }
        }
        // The right column scrolls on its own, so a long item list does not push the summary off
        // the screen.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("이번 판 아이템", color = Color(0xFFA1887F), fontSize = 14.sp)
            if (r.items.isEmpty()) {
                Text("없음 — 👑 보물방을 찾아보세요", color = Soft)
            }
            // Duplicates collapse into one line with a ×n suffix: [5, 5, 5] prints one line ending
            // in ×3, and a single copy has no suffix.
            r.items.groupingBy { it }.eachCount().forEach { (id, n) ->
                val def = Items.get(id)
                Text("${def.emoji}  ${def.name}${if (n > 1) " ×$n" else ""} — ${def.desc}", color = Color.White, fontSize = 15.sp)
            }
            if (r.combos.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("✨ 완성한 조합", color = Color(0xFFFFD54F), fontSize = 14.sp)
                // have = true highlights every row, and with the default known = true the names
                // and emojis are shown.
                r.combos.forEach { comboId -> ComboRow(Combos.get(comboId), true) }
            }
        }
    }
}

@Composable
fun BookScreen(go: (Scr) -> Unit) {
    // 0 = 아이템, 1 = 조합, 2 = 조작법
    val tab = remember { mutableStateOf(0) }
    // Read on every composition, tab switches included, so the chip counts reflect Save at that
    // moment.
    val found = Save.found()
    val foundC = Save.foundCombos()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { go(Scr.Title) }) { Text("◀ 뒤로") }
            Text("📖 도감", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Each chip shows found over total; for example, 4/20 when four of twenty items are
            // found.
            FilterChip(selected = tab.value == 0, onClick = { tab.value = 0 },
                label = { Text("아이템 ${found.size}/${Items.all.size}") })
            FilterChip(selected = tab.value == 1, onClick = { tab.value = 1 },
                label = { Text("✨ 조합 ${foundC.size}/${Combos.all.size}") })
            FilterChip(selected = tab.value == 2, onClick = { tab.value = 2 },
                label = { Text("🕹 조작법") })
        }
        // Any value other than 1 or 2 falls through to the item grid, so 0 and any other value
        // both show items.
        when (tab.value) {
            // Adaptive(300.dp) fits as many columns as can each be at least 300 dp wide, so combo
            // cards are wider than the 170 dp item cards.
            1 -> LazyVerticalGrid(
                columns = GridCells.Adaptive(300.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by combo id, so cards keep their identity across recompositions; the lazy
                // grid requires these keys to be unique.
                items(Combos.all, key = { it.id }) { c ->
                    val ok = c.id in foundC
                    val card = Modifier.background(Color(0xFF2B1B33), RoundedCornerShape(8.dp)).padding(10.dp)
                    Column(card, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // An undiscovered combo shows nothing about itself, not even its
                        // ingredients, unlike the hint rows in the bag.
                        if (ok) {
                            Text("✨ ${c.name}", color = Color(0xFFD8B4FE), fontWeight = FontWeight.Bold)
                            Text(c.desc, color = Color(0xFFCFCFCF), fontSize = 12.sp)
                            // Both parts must resolve through Items.get, since names are looked up
                            // for each one.
                            Text("필요: ${listOf(c.a, c.b).map { Items.get(it).name }.joinToString(" + ")}",
                                color = Color(0xFF9BBF8F), fontSize = 12.sp)
                        } else {
                            Text("???", color = Color(0xFF6A6A6A), fontWeight = FontWeight.Bold)
                            Text("발견한 두 아이템을 시약대에 놓으면 등록돼요",
                                color = Color(0xFF6A6A6A), fontSize = 12.sp)
                        }
                    }
                }
            }
            // HowTo emits its boxes directly into this scrolling column.
            2 -> Column(modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { HowTo() }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(170.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Same found/hidden split as the combo tab, keyed by item id.
                items(Items.all, key = { it.id }) {
                    val ok = it.id in found
                    Column(
                        Modifier.background(Color(0xFF22242C), RoundedCornerShape(8.dp))
                            .padding(10.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (ok) {
                            Text(it.name, color = Color(0xFFE0E0E0), fontWeight = FontWeight.Bold)
                            Text(it.desc, color = Color(0xFFB0B0B0), fontSize = 12.sp)
                        } else {
                            Text("???", color = Color(0xFF7A7A7A), fontWeight = FontWeight.Bold)
                            Text("깊은 곳에서 발견하면 도감에 등록돼요",
                                color = Color(0xFF7A7A7A), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

private fun slotVersion(version: MutableState<Int>): Int = version.value
private fun setSlotVersion(version: MutableState<Int>, value: Int) { version.value = value }
private fun slotAsk(ask: MutableState<Pair<Int, Boolean>?>): Pair<Int, Boolean>? = ask.value
private fun setSlotAsk(ask: MutableState<Pair<Int, Boolean>?>, pair: Pair<Int, Boolean>?) { ask.value = pair }

// 슬롯 선택: 이어하기는 바로 시작, 새 게임은 기존 저장이 있으면 덮어쓸지 먼저 묻는다.
private fun slotConfirm(
    enabled: Boolean,
    newGame: Boolean,
    go: (Scr) -> Unit,
    slot: Int,
    info: Save.SlotInfo?,
    ask: MutableState<Pair<Int, Boolean>?>
) {
    if (!enabled) return
    if (!newGame) {
        go(Scr.Play(slot, true))
    } else if (info != null) ask.value = slot to true
    else go(Scr.Play(slot, false))
}

/**
 * Nine fixed help cards that explain stacking, multiplying shot counts, size growth, helpers,
 * combos, repeats, usable items, bombs and the gamble machine; they hold no state.
 */
@Composable
private fun HowTo() {
    howToBox("1. 아이템 효과는 전부 더해져요",
        "먹은 아이템의 효과가 모두 내 총알 하나에 같이 붙어요. 먹는 순서는 상관없어요.\n" +
        "예) 🔦 유도 + 🗡️ 관통 + 🍄 독 → 적을 따라가서, 뚫고 지나가며, 독을 묻혀요.")
    howToBox("2. 총알 수는 곱해져요",
        "🔱 세 갈래 수염 = 3발,  🎀 쌍둥이 리본 = 2줄\n🔱 + 🎀 → 3갈래 × 2줄 = 한 번에 6발!  🔁 꾹꾹이까지 있으면 뒤로 1발 더.")
    howToBox("3. 많이 먹을수록 총알이 커져요",
        "아이템 하나 먹을 때마다 총알이 조금씩 커지고(최대 1.5배), 공격력이 오를수록 더 커져요.\n" +
        "🍩 도넛 · 🎳 볼링공 · 🧶 털실은 크게, 🫧 비눗방울은 날아가며 점점 커져요. 🍔 햄버거를 먹으면 아이템 수만큼 훨씬 커져요.")
    howToBox("4. 친구도 같은 총알을 써요",
        "🐭 드론과 🐝 꿀벌의 총알에도 내 효과(유도·독·불 등)가 붙어요. " +
        "아이템이 쌓일수록 친구도 같이 강해져요.")
    howToBox("5. ✨ 특별 조합",
        "정해진 두 아이템을 모두 모으면 \"✨ 조합 발견!\"이 뜨고 효과가 하나 더 생겨요.\n" +
        "예) 🔦 레이저 포인터 + ⚡ 번개 수염 → ⚡ 번개 추적탄: 전기가 2마리에게 튀어요.\n" +
        "게임 중 🎒 버튼에서 '하나만 더 모으면 되는 조합'을 볼 수 있고, 받침대 앞에 서면 '먹으면 조합 완성!'이 떠요.")
    howToBox("6. 같은 아이템 겹쳐 먹기",
        "🐟 🥛 🔔 🧶 🏀 🔱 🌿 🐭 🪐 🥫 🍖 🎯 🐝 ⭐ 🍩 는 한 판에 여러 번 나와요. 먹을수록 효과가 쌓여요.\n" +
        "예) 🐭 쥐 드론 ×3 = 드론 3마리,  🔱 ×2 = 5갈래,  🐟 ×3 = 공격력 +3")
    howToBox("7. 사용 아이템 (오른쪽 버튼)",
        "설명에 [사용]이 붙은 아이템은 1개만 들고, 버튼을 눌러 써요. 쓰고 나면 방을 몇 개 깨야 다시 충전돼요 (버튼 둘레 게이지).\n" +
        "🎲 재굴림 · 🧪 회복 · ⏳ 시간 멈춤 · 📯 모든 적 피해 · 🌀 순간이동 · 🐷 동전 +8 · 🐈 분신술")
    howToBox("8. 💣 폭탄과 🕳️ 비밀방 (왼쪽 버튼)",
        "폭탄을 놓으면 1초 뒤 펑! 적과 바위를 부숴요. 층마다 숨은 비밀방이 하나 있어요 " +
        "— 방 여러 개 사이 빈 곳 벽에 폭탄을 터뜨려 보세요. 안에는 아이템과 동전이 있어요.")
    howToBox("9. 🎰 도박 기계 방",
        "보라색 기계에 닿으면 동전 3개로 돌려요. 꽝·동전·하트·열쇠·폭탄, 아주 가끔 ✨아이템!")
}

/**
 * Shared styling for each help entry: a gold title over a white body on a Card-coloured rounded
 * box.
 */
@Composable
private fun howToBox(title: String, body: String) {
    Column(Modifier.fillMaxWidth().background(Card, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Text(title, color = Color(0xFFFFD54F), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // A 20 sp line height for 14 sp text spreads out the multi-line bodies.
        Text(body, color = Color.White, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
