package com.selsarel.dungeon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.dungeon.Save

// 카드 배경색.
private val Card = Color(0xFF2B211C)

/**
 * These only read or write the given state.
 */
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
    // A disabled slot ignores the tap entirely, so neither a game nor a confirmation starts.
    if (!enabled) return
    // Continue opens the slot's save at once. A new game over an existing save only stores (slot,
    // true) in ask, so nothing is overwritten until that is confirmed. A new game on an empty slot
    // starts fresh.
    if (!newGame) {
        go(Scr.Play(slot, true))
    } else if (info != null) ask.value = slot to true
    else go(Scr.Play(slot, false))
}

@Composable
private fun HowTo() {
    // Boxes appear in call order. Their numbers are part of the title text, so adding a box means
    // renumbering the later ones by hand.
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

@Composable
private fun howToBox(title: String, body: String) {
    // The background comes before the padding, so the 12.dp spacing falls inside the rounded card.
    Column(Modifier.fillMaxWidth().background(Card, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Text(title, color = Color(0xFFFFD54F), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(body, color = Color.White, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
