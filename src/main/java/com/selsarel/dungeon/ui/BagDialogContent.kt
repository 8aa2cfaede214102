/*
 * Draws the bag dialog from its parameters alone and holds no state of its own: a header with the
 * item count and a close button that calls onClose, then one lazily built list. The list's
 * sections come in a fixed order: the summary strip, finished combos, combos one ingredient short,
 * the selected item's panel, and the owned items. The combo sections are left out when their input
 * is empty, and the selected-item panel is left out when activeId is negative, while the summary
 * strip and the owned-items heading are always added. items serves only for the count and for
 * finding missing ingredients; the owned-item rows come from grouped.
 */
package com.selsarel.dungeon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selsarel.dungeon.game.ComboDef
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.Items

/**
 * done holds combo ids (Combos.get); activeId (when not negative) and grouped hold item ids
 * (Items.get), or the lookups throw while the list is composed.
 */
@Composable
internal fun BagDialogContent(summary: List<Pair<String, String>>, done: List<Int>, almost: List<ComboDef>,
    items: List<Int>, activeId: Int, grouped: List<Pair<Int, Int>>, onClose: () -> Unit) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts every entry of items, so a repeated id counts each time: items [3, 3, 5]
            // shows 3 even if grouped holds only two pairs.
            Text("🎒 내 아이템 ${items.size}개", Modifier.weight(1f), color = Color.White,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Button(onClick = onClose) { Text("닫기") }
        }
        Spacer(Modifier.height(4.dp))
        // Entries are composed only as they scroll into view, so the Combos.get and Items.get
        // lookups below run for each visible row rather than all at once.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // 요약
            item {
                // Added even when summary is empty, which leaves an empty padded box.
                Row(Modifier.fillMaxWidth().background(Color(0xFF1A1A2E), RoundedCornerShape(8.dp))
                    .padding(10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Each pair is shown as a grey label (first) above a bold value (second),
                    // each pair in an equal share of the row's width.
                    summary.forEach { (k, v) ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(k, color = Color(0xFFAAAAAA), fontSize = 10.sp)
                            Text(v, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // 완성된 조합
            if (done.isNotEmpty()) {
                item { Text("✨ 완성 (대기)", fontSize = 12.sp, color = Color(0xFF888888)) }
                // One row per entry of done, in its order; a repeated id gives a repeated row.
                items(done.size) { i ->
                    val r = Combos.get(done[i])
                    Row(Modifier.fillMaxWidth().background(Color(0xFF2E2E3A), RoundedCornerShape(8.dp))
                        .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(r.emoji, fontSize = 22.sp); Spacer(Modifier.width(8.dp))
                        Text(r.name, Modifier.weight(1f), color = Color.White, fontSize = 12.sp)
                    }
                }
            }
            // 재료가 하나 빠진 조합
            if (almost.isNotEmpty()) {
                item { Text("🌟 거의 (조합 가능한 아이템)", fontSize = 12.sp, color = Color(0xFFFFD740)) }
                items(almost.size) { i ->
                    val r = almost[i]
                    // A combo needs one each of its parts a and b. Finds the first part not held;
                    // when nothing is short, missingId is null and no missing-ingredient row is
                    // drawn.
                    val required = listOf(r.a, r.b)
                    // Example: with a = 4 and b = 7, items [4] gives missingId 7 and items [4, 7]
                    // gives null; if both are absent, only a, the first, is reported.
                    val missingId = required.firstOrNull { it !in items }
                    Column {
                        Row(Modifier.fillMaxWidth().background(Color(0xFF1A1F22), RoundedCornerShape(8.dp))
                            .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(r.emoji, fontSize = 22.sp); Spacer(Modifier.width(8.dp))
                            Text(r.desc, Modifier.weight(1f), color = Color.White, fontSize = 12.sp)
                            // This is not counted from items. It always reads one less than the
                            // ingredient total, so a two-part combo reads "1/2".
                            Text("재료 ${required.size - 1}/${required.size}", fontSize = 10.sp, color = Color(0xFFFFD740))
                        }
                        missingId?.let { fi ->
                            Row(Modifier.fillMaxWidth().background(Color(0xFF1A1F22), RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                                .padding(start = 30.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("↳ 빠진 재료", fontSize = 10.sp, color = Color(0xFFFF6666))
                                // Only the emoji of the missing item is shown, looked up by its
                                // item id.
                                Spacer(Modifier.width(6.dp)); Text(Items.get(fi).emoji, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            // 선택된 아이템
            if (activeId >= 0) {
                item {
                    val r = Items.get(activeId)
                    Column(Modifier.fillMaxWidth()
                        .background(Color(0xFF2A1F35), RoundedCornerShape(8.dp)).padding(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(r.emoji, fontSize = 24.sp); Spacer(Modifier.width(8.dp))
                            Text(r.name, Modifier.weight(1f), color = Color.White,
                                fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Text("→ ${r.desc}", fontSize = 10.sp, color = Color(0xFFFFD740))
                    }
                }
            }
            // 보유 아이템 목록
            item { Text("보유 아이템", fontSize = 12.sp, color = Color(0xFF888888)) }
            // The empty message checks items, while the rows below are built from grouped, so
            // these two parts are decided by different inputs.
            if (items.isEmpty()) item { Text("아이템이 없습니다.", color = Color.Gray, fontSize = 12.sp) }
            // Built once from grouped and shared by every entry; each entry calls it with its own
            // index, giving grouped.size rows.
            val row = BagDialogItem(grouped)
            items(grouped.size) { i -> with(row) { invoke(i) } }
        }
    }
}
