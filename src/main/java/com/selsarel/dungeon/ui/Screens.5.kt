package com.selsarel.dungeon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.Items

val Accent = Color(0xFFFFA726)
val Soft = Color(0xFFD7CCC8)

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
            Text(
                if (r.win) "탈출 성공! 🎉" else "지하 ${r.floor}층에서 쓰러졌어요",
                color = if (r.win) Color(0xFFFFD54F) else Color(0xFFFF8A80),
                fontSize = 32.sp, fontWeight = FontWeight.Bold,
            )
            // The item count is the raw list size and includes duplicates, so it can be larger
            // than the number of lines on the right.
            Text("시간 ${mmss(r.time)} · 잡은 적 ${r.kills}마리 · 아이템 ${r.items.size}개", color = Color.White, fontSize = 16.sp)
            // A zero or negative count hides this line.
            if (r.newFound > 0)
                Text("📖 도감에 새 아이템 ${r.newFound}개!", color = Accent, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The retry reuses the same slot and always passes false as the second argument.
                Button({ go(Scr.Play(r.slot, false)) }, modifier = Modifier.height(56.dp)) { Text("랭킹 다시 도전") }
                OutlinedButton({ go(Scr.Title) }, modifier = Modifier.height(56.dp)) { Text("홈으로") }
            }
        }
        // Both columns take equal weight. Only this one scrolls, so a long item list leaves the
        // summary and buttons in place.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("이번 판 아이템", color = Color(0xFFA1887F), fontSize = 14.sp)
            // With an empty list this hint is the only entry, because the loop below draws
            // nothing.
            if (r.items.isEmpty()) {
                Text("없음 — 👑 보물방을 찾아보세요", color = Soft)
            }
            // Duplicate ids are merged into one line with a count, so [a, b, a] shows a ×2 and
            // then b. A single copy gets no suffix.
            r.items.groupingBy { it }.eachCount().forEach { (id, n) ->
                val def = Items.get(id)
                Text("${def.emoji}  ${def.name}${if (n > 1) " ×$n" else ""} — ${def.desc}", color = Color.White, fontSize = 15.sp)
            }
            if (r.combos.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("✨ 완성한 조합", color = Color(0xFFFFD54F), fontSize = 14.sp)
                r.combos.forEach { comboId -> ComboRow(Combos.get(comboId), true) }
            }
        }
    }
}
