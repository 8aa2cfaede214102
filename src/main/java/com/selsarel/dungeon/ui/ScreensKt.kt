package com.selsarel.dungeon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selsarel.dungeon.Save
import com.selsarel.dungeon.game.Items

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val Card = Color(0xFF2B211C)
val Accent = Color(0xFFFFA726)
val Soft = Color(0xFFD7CCC8)

@Composable
fun SlotScreen(newGame: Boolean, go: (Scr) -> Unit) {
    var version by remember { mutableStateOf(0) }               // bumps to re-read the slots after a clear
    var ask by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }   // slot awaiting confirm (slot to overwrite?)
    // 저장 시각을 한국식으로.
    val fmt = remember {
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
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There are always exactly three slots, indexed 0..2 and shown to the player as 1..3.
            for (slot in 0 until 3) {
                val info = Save.info(slot)             // null = empty
                // Continue needs stuff to continue; new-game works on any slot (overwrite confirms).
                val enabled = newGame || info != null
                // The card is clickable in every state; the when above decides what a click does,
                // so a disabled card just does nothing.
                Surface(
                    onClick = {
                        when {
                            !enabled -> {}                 // empty continue — inactive
                            // The second argument is true only when loading an existing save; both
                            // new-game paths pass false.
                            !newGame -> go(Scr.Play(slot, true))
                            // An empty slot has nothing to lose, so a new game starts there
                            // without a confirm dialog.
                            info == null -> go(Scr.Play(slot, false))
                            else -> ask = slot to true             // overwrite → confirm dialog
                        }
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    shape = RoundedCornerShape(18.dp),
                    // 카드 자체 색으로 분기 — 점유/빈 칸은 글자 톤으로 한번 더 (info==null → Soft).
                    color = if (info != null) Card else Card.copy(alpha = 0.55f),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("저장 칸 ${slot + 1}", color = Color(0xFFA1887F), fontSize = 14.sp)
                        if (info == null) {
                            Text("비어 있음", color = Soft, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            if (newGame) Text("눌러서 시작", color = Accent, fontSize = 14.sp)
                        } else {
                            Text("지하 ${info.floor}층", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            if (info.maxHp > 0) {
                                // HP is stored in half-hearts, so hp 5 with maxHp 6 shows "♥ 2.5 /
                                // 3칸". maxHp / 2 is integer division, so an odd maxHp of 7 shows
                                // 3. The line is skipped when maxHp is 0.
                                Text(
                                    "♥ ${info.hp / 2f} / ${info.maxHp / 2}칸 · ${mmss(info.time)}",
                                    color = Soft, fontSize = 14.sp,
                                )
                            }
                            // Inventory emojis, up to 12 then +N — a glanceable loadout, not just a count.
                            val loot = if (info.items.isEmpty()) "아이템 없음" else
                                info.items.take(12).joinToString("") { Items.get(it).emoji } +
                                    if (info.items.size > 12) " +${info.items.size - 12}" else ""
                            // With 15 items this shows 12 emojis followed by " +3".
                            Text(loot, color = Color.White, fontSize = 18.sp)
                            // 마지막 저장 시각 — savedAt=0이면 줄 자체를 생략.
                            if (info.savedAt > 0L) {
                                // savedAt is read as epoch milliseconds and formatted with the
                                // Korean pattern above.
                                Text(
                                    "저장: ${fmt.format(Date(info.savedAt))}",
                                    color = Color(0xFFA1887F), fontSize = 12.sp,
                                )
                            }
                            // The spacer takes the leftover card height, pushing the prompt and
                            // the delete button to the bottom.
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

    // ask is set to null on confirm, cancel and outside dismissal, so the dialog closes on every
    // exit path. For an overwrite, the slot is cleared before Play starts on it.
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
