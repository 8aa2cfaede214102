/*
 * Renders a single entry of a bag list from a list of (item id, count) pairs. The invoke extension
 * on LazyItemScope reads the pair at index i, resolves the id through Items.get and lays the
 * resulting ItemDef out as a padded card row.
 */
package com.selsarel.dungeon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selsarel.dungeon.game.ItemDef
import com.selsarel.dungeon.game.Items

class BagDialogItem(private val grouped: List<Pair<Int, Int>>) {
    // One bag row: emoji, name with stack count, and description
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // The index i must be within grouped. The first value is the item id passed to Items.get
        // and the second is the stack count.
        val (gid, cnt) = grouped[i]
        val d: ItemDef = Items.get(gid)
        Row(
            Modifier.fillMaxWidth().background(Card, RoundedCornerShape(10.dp)).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(d.emoji, fontSize = 24.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                // The count suffix appears only when the count is above one. For example, a count
                // of 3 gives "name  ×3", while a count of 1 shows the bare name.
                Text(
                    d.name + if (cnt > 1) "  ×$cnt" else "",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
                Text(d.desc, color = Soft, fontSize = 12.sp)
            }
        }
    }
}
