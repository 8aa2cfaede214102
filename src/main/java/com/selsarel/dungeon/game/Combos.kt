/*
 * Holds the fixed table of 18 combos, each pairing two numbers a and b with a lambda that changes
 * Player fields. Applying a combo means running its apply on a player. get looks a combo up by its
 * id.
 */
package com.selsarel.dungeon.game

import kotlin.math.max

object Combos {
    /**
     * Entries using += or *= stack if applied twice, while assignments do not. Combos 0 and 16 use
     * max so either keeps the higher chainCount, whichever is found first.
     */
    val all: List<ComboDef> = listOf(
        ComboDef(0, "⚡", "번개 추적탄", 4, 23, "전기가 2마리에게 튀어요") { it.chainCount = max(it.chainCount, 2) },
        ComboDef(1, "🎆", "연쇄 폭죽", 11, 10, "갈라진 총알도 폭발해요") { it.splitExplode = true },
        ComboDef(2, "\u2620\ufe0f", "독불꽃", 12, 30, "독·불 피해 1.6배") { it.dotMul = 1.6f },
        ComboDef(3, "\ud83c\udf2a\ufe0f", "회전 칼날", 5, 26, "부메랑이 커지고 피해 1.4배") { it.blade = true },
        ComboDef(4, "🏰", "쥐 기사단", 15, 38, "드론 +1") { it.drones += 1 },
        ComboDef(5, "\u2744\ufe0f", "얼음 소용돌이", 13, 35, "소용돌이가 적을 얼려요") { it.vortexFreeze = true },
        ComboDef(6, "🐝", "말벌 떼", 36, 4, "꿀벌 4마리") { it.bees += 2 },
        ComboDef(7, "👊", "냥냥 펀치", 45, 22, "공격력 1.3배") { it.dmgMul *= 1.3f },
        ComboDef(8, "\u2604\ufe0f", "불꽃 비행", 42, 44, "불길이 더 크고 오래가요") { it.trailBoost = true },
        ComboDef(9, "👼", "고양이 수호신", 24, 17, "살아날 때 체력 가득") { it.reviveFull = true },
        ComboDef(10, "\ud83c\udf2c\ufe0f", "부채 폭풍", 7, 8, "연사 10% 빨라짐") { it.fireDelay *= 0.9f },
        ComboDef(11, "🔮", "반사 방패", 37, 16, "막은 적 총알이 적에게 돌아가요") { it.reflect = true },
        ComboDef(12, "\ud83e\uddf6", "거대 털실공", 3, 48, "총알 1.4배 더 커지고 적을 뚫어요") { it.sizeMul *= 1.4f; it.pierce = true },
        ComboDef(13, "💥", "볼링 폭탄", 49, 11, "폭발 범위 2배") { it.explodeRadius = 2.2f },
        ComboDef(14, "\ud83e\udee7", "거품 터짐", 50, 10, "총알이 끝까지 가면 6갈래로 터져요") { it.burstEnd = true },
        ComboDef(15, "🐷", "먹보 고양이", 51, 45, "아이템 하나당 커지는 크기 2배 더") { it.growPer = 0.08f },
        ComboDef(16, "\ud83c\udf29\ufe0f", "번개 빔", 59, 23, "레이저에서 전기가 3마리에게 튀어요") { it.chainCount = max(it.chainCount, 3) },
        ComboDef(17, "🎰", "행운 무지개", 61, 31, "무지개 총알 효과가 2개씩 붙어요") { it.rainbow2 = true },
    )
    /**
     * The id is used as the list index, which works because ids run 0..17 in order. An id outside
     * that range throws IndexOutOfBoundsException.
     */
    fun get(id: Int) = all[id]
}
