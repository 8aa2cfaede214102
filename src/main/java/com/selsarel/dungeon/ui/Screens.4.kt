package com.selsarel.dungeon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.dungeon.game.ComboDef
import com.selsarel.dungeon.game.ItemDef
import com.selsarel.dungeon.game.Items

val Card = Color(0xFF2B211C);    val Accent = Color(0xFFFFA726)
val Soft = Color(0xFFD7CCC8)

@Composable
fun ComboRow(c: ComboDef, have: Boolean, owned: List<Int> = emptyList(), known: Boolean = true) {
    val a = Items.get(c.a); val b = Items.get(c.b)
    // Have drives both highlights: this darker gold background and the yellow name below.
    Row(Modifier.fillMaxWidth().background(if (have) Color(0xFF3A2E12) else Card, RoundedCornerShape(10.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(if (known) c.emoji else "❔", fontSize = 24.sp); Spacer(Modifier.width(10.dp))
        Column { Text(if (known) c.name else "???", color = if (have) Color(0xFFFFD54F) else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Ingredient names always show; with the default empty owned list, ingredient emojis
            // appear only when have is true.
            Text("${comboPart(have, owned, a)}  +  ${comboPart(have, owned, b)}", color = Soft, fontSize = 12.sp)
            // The effect text shows even when known is false; only the combo's emoji and name are
            // swapped for placeholders.
            Text("→ ${c.desc}", color = Accent, fontSize = 12.sp) }
    }
}

// An ingredient shows its emoji only once the combo or the item itself is owned
private fun comboPart(have: Boolean, owned: List<Int>, d: ItemDef) =
    if (have || d.id in owned) "${d.emoji} ${d.name}" else "❔ ${d.name}"
