package com.selsarel.dungeon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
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
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.Game
import com.selsarel.dungeon.game.GameView
import org.json.JSONObject

private val Bg = Color(0xFF1A1412)   // dialog surface

/* ---------------- Play ---------------- */

@Composable
fun PlayScreen(s: Scr.Play, sfx: Sfx, go: (Scr) -> Unit) {
  val ctx = LocalContext.current
  // The run is built once per screen value; a saved run whose JSON fails to parse or load falls
  // back to a fresh Game instead of crashing.
  val game = remember(s) {
    val saved = if (s.load) Save.loadRun(s.slot) else null
    (saved?.let { runCatching { Game(sfx, saved = JSONObject(it)) }.getOrNull() }
      ?: Game(sfx))
      .also {
        // Attach before saveNow() so the initial write goes to this slot too.
        it.setOnSave { run -> Save.saveRun(s.slot, run, Save.SlotInfo(s.slot, it.floorNum, it.p.items.toList(), it.time, System.currentTimeMillis(), it.p.hp, it.p.maxHp)) } // also write the menu summary + this slot
        it.saveNow()
      }
  }
  // Shared by quit and finish. The slot is cleared before navigating, so an ended run can't be
  // resumed; any state other than WIN is recorded as a loss.
  val finish = remember(game, s, go) { { // ends the run: clear the slot, fold the result into the profile, go to Result
    val res = game
    val won = res.state == Game.State.WIN
    Save.clearRun(s.slot)
    // The item list passed to the profile includes activeSeen entries as well as carried items.
    val ng = Save.finish(res.floorNum, won, res.time, res.p.items + res.p.activeSeen, res.p.combos)
    go(Scr.Result(s.slot, won, res.floorNum, res.time, res.kills, res.p.items.toList(), ng, res.p.combos.toList()))
  } }
  var bag by remember(s) { mutableStateOf(false) }
  // The view is created once per screen value, and the factory hands back that same instance, so
  // recomposition never rebuilds the game view.
  val view = remember(s) { GameView(ctx, game,
    onReturnToMenu = { go(Scr.Title) },   // back to the title screen
    onQuitToResult = finish,
    onFinish = finish,
    onBagOpen = { bag = true }) }
  // Disabled back handler that would pause the run.
  BackHandler(enabled = false) { game.setPaused(true) }
  // Pause the run when the app goes to the background.
  val lifecycle = LocalLifecycleOwner.current
  DisposableEffect(lifecycle) {
    // Only ON_PAUSE is handled; nothing here unpauses when the app returns.
    val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) game.setPaused(true) }
    lifecycle.lifecycle.addObserver(obs)
    // Removing the observer keeps a replaced lifecycle owner from still pausing this game.
    onDispose { lifecycle.lifecycle.removeObserver(obs) }
  }
  AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
  // setBagOpen(true) repeats on every recomposition while the bag is shown. On close, the flag,
  // the view and the pause are all reset.
  if (bag) {
    view.setBagOpen(true)
    BagDialog(game) { bag = false; view.setBagOpen(false); game.setPaused(false) }
  }
}

/** In-run "Bag": everything you're carrying + combos (discovered vs. hints) + starting balance. Snapshot at open (the game is paused behind it). */
@Composable
private fun BagDialog(g: Game, onClose: () -> Unit) {
  // Snapshot the live model under the game's monitor — the loop thread mutates p.items/combos
  // (non-thread-safe) while we read them here/in summaryLines() on the UI thread.
  val items = synchronized(g) { g.p.items.toList() }
  val found = synchronized(g) { g.p.combos.toList() }
  val summary = synchronized(g) { g.summaryLines() }
  val activeNow = synchronized(g) { g.p.active }
  // Collapses duplicates into counts. For example, items [A, A, B] gives (A, 2), (B, 1), shown as
  // "A ×2" and "B".
  val haveKey = items.groupingBy { it }.eachCount().toList()
  // A hint needs exactly one part of an undiscovered combo. Combos where both parts or neither
  // part are carried are not listed.
  val unseen = Combos.all.filter { c -> c.id !in found && (c.a in items).xor(c.b in items) }
  // With the platform width off, the 0.92 fractions are measured against the whole window.
  Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(
      shape = RoundedCornerShape(18.dp),
      color = Bg,
      modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.92f),
    ) {
      Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("🎒 Bag", color = Color(0xFFE9F0FF), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        summary.forEach { (k, v) ->
          Text("$k  $v", color = Color(0xFFC5D2E6), fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        }

        Spacer(Modifier.height(12.dp))
        Text("Carrying",
             color = Color(0xFF8FD6A6), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        if (items.isEmpty()) Text("nothing", color = Color(0xFF7F8CA3), fontSize = 13.sp)
        else haveKey.forEach { (id, n) ->
            val st = Sty.itemStyle(id)
            val (chip, ink) = st[0] to st[1]
            Text("■ ${id.shortLabel}" + (if (n > 1) " ×$n" else ""), fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = ink,
                 modifier = Modifier.padding(vertical = 1.dp).clip(RoundedCornerShape(8.dp)).background(chip).padding(horizontal = 6.dp, vertical = 1.dp))
        }

        Spacer(Modifier.height(10.dp))
        Text("Combos discovered  ${found.size}/${Combos.all.size}",
             color = Color(0xFFFFC773), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        if (found.isEmpty()) Text("none yet — found one? put that down and rummage.", color = Color(0xFF7F8CA3), fontSize = 13.sp)
        else found.forEach { id ->
            val c = Combos.byId[id] ?: return@forEach
            Text("✦ ${c.result.label}", color = Color(0xFFFFC773), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            val td = c.tier.label.uppercase()
            // The multiplier appears only when it is positive. Max HP is signed and omitted at
            // zero: 5 becomes "; Max HP +5", and -3 becomes "; Max HP -3".
            Text("$td kill" + (if (c.attackMult > 0) " ×${cnum(c.attackMult.toDouble())}" else "") +
                 (if (c.hpMax != 0) "; Max HP ${if (c.hpMax > 0) "+" else ""}${c.hpMax}" else ""),
                 color = Color(0xFFC5D2E6), fontSize = 11.sp)
        }

        Spacer(Modifier.height(10.dp))
        Text("??? (looks right — find the part)", color = Color(0xFF7F8CA3), fontSize = 12.sp)
        if (unseen.isEmpty()) Text("nothing close · keep rummaging", color = Color(0xFF7F8CA3), fontSize = 13.sp)
        else unseen.forEach { c ->
            val a = if (c.a in items) c.a else c.b
            val i = HtmlSprites.spriteOf(a)
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(vertical = 1.dp).clip(RoundedCornerShape(8.dp)).background(items2chip(a)).padding(horizontal = 6.dp, vertical = 1.dp)) {
              val d = a.def
              // The projectile sprite takes precedence, then the item sprite; otherwise the row
              // has no icon.
              if (d.atk != null) ProjSprite(d.atk, a.atlas, size = Modifier.size(12.dp).padding(end = 3.dp))
              else if (HtmlSprites.isItemSprite(a)) HtmlSpriteImg(i, Modifier.size(12.dp).padding(end = 3.dp), HtmlSpriteIso.ITEM)
              Text("■ ${a.shortLabel} → ???", fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                   color = Color.White)
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Active: ${activeNow.def.trigger}", color = Color(0xFFC99BFF), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)

        Spacer(Modifier.height(14.dp))
        DungeonButton("Resume", ok = true, style = ButtonStyle.Gold, onClick = onClose)   // dismiss the bag → resume (onClose unpauses)
      }
    }
  }
}
