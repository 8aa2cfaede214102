package com.selsarel.dungeon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.dungeon.Save
import com.selsarel.dungeon.game.Combos
import com.selsarel.dungeon.game.ItemDef
import com.selsarel.dungeon.game.Items

@Composable
fun BookScreen(go: (Scr) -> Unit) {
    // 0 = 아이템, 1 = 조합, 2 = 조작법
    val tab = remember { mutableStateOf(0) }
    // Discovery sets are read again on every recomposition rather than remembered, so counts and
    // cards follow whatever Save returns at that moment.
    val found = Save.found()
    val foundC = Save.foundCombos()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { go(Scr.Title) }) { Text("◀ 뒤로") }
            Text("📖 도감", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            FilterChip(selected = tab.value == 0, onClick = { tab.value = 0 },
                label = { Text("아이템 ${found.size}/${Items.all.size}") })
            FilterChip(selected = tab.value == 1, onClick = { tab.value = 1 },
                label = { Text("✨ 조합 ${foundC.size}/${Combos.all.size}") })
            FilterChip(selected = tab.value == 2, onClick = { tab.value = 2 },
                label = { Text("🕹 조작법") })
        }
        // Any tab value other than 1 or 2 falls through to the item grid.
        when (tab.value) {
            1 -> LazyVerticalGrid(
                columns = GridCells.Adaptive(300.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Grid keys must be unique, so duplicate combo ids would make the lazy grid throw.
                items(Combos.all, key = { it.id }) { c ->
                    val ok = c.id in foundC
                    val card = Modifier.background(Color(0xFF2B1B33), RoundedCornerShape(8.dp)).padding(10.dp)
                    Column(card, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Undiscovered combos hide name, description and ingredients alike.
                        if (ok) {
                            Text("✨ ${c.name}", color = Color(0xFFD8B4FE), fontWeight = FontWeight.Bold)
                            Text(c.desc, color = Color(0xFFCFCFCF), fontSize = 12.sp)
                            // Every id in needs must resolve through Items.byId, since names are
                            // looked up for each one.
                            Text("필요: ${c.needs.map { Items.byId(it).name }.joinToString(" + ")}",
                                color = Color(0xFF9BBF8F), fontSize = 12.sp)
                        } else {
                            Text("???", color = Color(0xFF6A6A6A), fontWeight = FontWeight.Bold)
                            Text("발견한 두 아이템을 시약대에 놓으면 등록돼요",
                                color = Color(0xFF6A6A6A), fontSize = 12.sp)
                        }
                    }
                }
            }
            2 -> Column(modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { HowTo() }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(170.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Item ids must also be unique as grid keys.
                items(Items.all, key = { it.id }) { it: ItemDef ->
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
