package com.selsarel.dungeon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.dungeon.Save

/**
 * Bg is also the bottom colour of the title gradient, so the backdrop fades into it.
 */
private val Bg = Color(0xFF1A1412)
private val Card = Color(0xFF2B211C)
private val Accent = Color(0xFFFFA726)
private val Soft = Color(0xFFD7CCC8)

@Composable
fun TitleScreen(go: (Scr) -> Unit) {
    Row(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF3B2A22), Bg))).padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives this column all width left after the fixed 240dp card and the 32dp gap,
        // so the text wraps instead of pushing the card off screen.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
            Text("🐱 냥이 던전", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text("지하 3층까지 내려가 탈출하세요.\n방마다 적을 모두 잡으면 문이 열려요.\n아이템을 모을수록 총알이 점점 이상하고 강해져요!", color = Soft, fontSize = 15.sp)
            Text("왼손: 움직이기 · 오른손: 쏘는 방향", color = Accent, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The flag passed to Scr.Slots is true for the new-game path and false for the
                // load path.
                Button(onClick = { go(Scr.Slots(true)) }, Modifier.height(60.dp).width(170.dp)) {
                    Text("📱 바로 새 게임")
                }
                // This is read on every composition of this screen. While it returns false the
                // load button stays disabled, so the load slot picker can't be opened with nothing
                // saved.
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
                // This is a literal, so it must be edited by hand if the cat's stats change.
                Text("속도 3.0  ·  기본 사격", color = Soft, fontSize = 13.sp)
                Text("키우는 법:", color = Color(0xFF93C5FD), fontSize = 12.sp)
                Text("• 사격 = 오른손 방향\n• 왼손 = 이동\n• 🌀 다발탄 → 부채꼴로\n• 🔄 왕복탄 → 뒤따라옴\n• 🪃 부메랑 → 반환\n• ⚙️ 재조합 → 기어!", color = Soft, fontSize = 12.sp)
            }
        }
    }
}
