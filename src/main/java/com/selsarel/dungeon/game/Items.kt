/*
 * Builds a fixed catalogue of 64 item definitions, each holding an effect lambda that changes a
 * player object when it is applied. The init block fills a 64-slot nullable array by id. The all
 * list is then built from that array, and get looks items up by their position in the list. Kotlin
 * runs property initializers and init blocks in declaration order, so all is computed only after
 * every slot is set. Effects set a boolean flag, add to a counter, or scale a stat, so a repeat
 * pickup changes stats only for the adding and scaling kinds.
 */
package com.selsarel.dungeon.game

// 아이템 정의: 패시브 아이템은 획득 시 플레이어 스탯을 바꾸고, [사용] 아이템은 효과 함수가 비어 있어요.
object Items {
    /**
     * Keyed by item id, and ids not listed have no entry. Every listed id has an effect that adds
     * to or multiplies a stat; none of them only sets a boolean flag.
     */
    val maxStack = mapOf(0 to 3, 1 to 3, 2 to 2, 3 to 2, 6 to 3, 7 to 2, 9 to 2, 15 to 3, 16 to 3, 18 to 3, 28 to 2, 29 to 2, 36 to 2, 43 to 3, 48 to 2)

    /**
     * The slot index equals the item id, and every slot from 0 to 63 is assigned below, which get
     * relies on.
     */
    private val defs = arrayOfNulls<ItemDef>(64)
    init {
        defs[0] = ItemDef(0, "🐟", "생선 가시", "공격력 +1", false, 0, { p -> p.dmg += 1f })
        // Each pickup multiplies the delay by 0.8 but never takes it below 0.1. For example, 0.5
        // becomes 0.4 and then 0.32, while 0.11 becomes 0.1 rather than 0.088.
        defs[1] = ItemDef(1, "🥛", "우유 한 컵", "연사 빨라짐", false, 0, { p -> p.fireDelay = maxOf(0.1f, p.fireDelay * 0.80f) })
        defs[2] = ItemDef(2, "🔔", "고양이 방울", "이동 속도 +0.7", false, 0, { p -> p.speed += 0.7f })
        defs[3] = ItemDef(3, "🧶", "털실 뭉치", "총알이 커지고 공격력 +0.5", false, 0, { p -> p.shotSize += 0.05f; p.dmg += 0.5f })
        defs[4] = ItemDef(4, "🔦", "레이저 포인터", "총알이 적을 따라가요", false, 0, { p -> p.homing = true })
        defs[5] = ItemDef(5, "🗡️", "날카로운 발톱", "총알이 적을 뚫고 나가요", false, 0, { p -> p.pierce = true })
        defs[6] = ItemDef(6, "🏀", "고무공", "총알이 벽·바위에 2번 튕겨요", false, 0, { p -> p.bounce += 2 })
        // Health counts in half-slot units, so one slot is +2. This item then refills hp to the
        // new maximum.
        defs[7] = ItemDef(7, "🔱", "세 갈래 수염", "총알이 3갈래로 나가요", false, 0, { p -> p.spread += 1 })
        // Raising maxHp before adding to hp keeps hp at or below maxHp whenever it already was: 4
        // of 6 becomes 6 of 8.
        defs[8] = ItemDef(8, "🎀", "쌍둥이 리본", "총알 2발이 나란히", false, 0, { p -> p.twin = true })
        defs[9] = ItemDef(9, "🌿", "캣닢", "사거리·총알 속도 +", false, 0, { p -> p.range += 2f; p.shotSpeed += 1.5f })
        defs[10] = ItemDef(10, "🥣", "갈라지는 사료", "맞으면 총알이 갈라져요", false, 0, { p -> p.split = true })
        defs[11] = ItemDef(11, "🧨", "폭죽", "맞으면 펑 터져요", false, 0, { p -> p.explode = true })
        defs[12] = ItemDef(12, "🍄", "독버섯", "맞은 적이 계속 아파요", false, 0, { p -> p.poison = true })
        defs[13] = ItemDef(13, "🧊", "얼음 생선", "맞은 적이 느려져요", false, 0, { p -> p.slow = true })
        defs[14] = ItemDef(14, "🔁", "꾹꾹이", "뒤로도 한 발 (공격력 70%)", false, 0, { p -> p.backShot = true })
        defs[15] = ItemDef(15, "🐭", "장난감 쥐 드론", "따라다니며 같이 쏴요 (공격력 60%)", false, 0, { p -> p.drones += 1 })
        defs[16] = ItemDef(16, "🪐", "빙글 털뭉치", "내 주위를 돌며 적 총알을 막아요", false, 0, { p -> p.orbitals += 1 })
        defs[17] = ItemDef(17, "📿", "고양이 목걸이", "최대 체력 +1칸, 다 회복", false, 0, { p -> p.maxHp += 2; p.hp = p.maxHp })
        // Unlike item 18, this leaves maxHp unchanged, so the heal is clamped: hp 5 of 6 ends at
        // 6, not 7.
        defs[18] = ItemDef(18, "🥫", "참치캔", "최대 체력 +1칸, 1칸 회복", false, 0, { p -> p.maxHp += 2; p.hp += 2 })
        defs[19] = ItemDef(19, "🍀", "네잎클로버", "동전 2배, 떨어지는 것이 많아져요", false, 0, { p -> p.lucky = true })
        defs[20] = ItemDef(20, "🧲", "자석", "동전·하트가 끌려와요", false, 0, { p -> p.magnet = true })
        defs[21] = ItemDef(21, "〰️", "구불구불 꼬리", "총알이 구불구불 + 공격력 +0.3", false, 0, { p -> p.wiggle = true; p.dmg += 0.3f })
        // dmgMul multiplies, so it compounds with other multipliers: with combo 7's 1.3 it gives
        // 1.6 × 1.3 = 2.08.
        defs[22] = ItemDef(22, "👣", "거대 발바닥", "공격력 x1.6, 대신 연사 느려짐", false, 0, { p -> p.dmgMul *= 1.6f; p.fireDelay *= 1.25f })
        defs[23] = ItemDef(23, "⚡", "번개 수염", "맞으면 옆 적에게 전기가 튀어요", false, 0, { p -> p.chain = true })
        defs[24] = ItemDef(24, "😺", "아홉 목숨", "쓰러지면 체력 2칸으로 한 번 살아나요", false, 0, { p -> p.lives += 1 })
        defs[25] = ItemDef(25, "🌑", "그림자 망토", "맞은 뒤 무적 시간 2배", false, 0, { p -> p.invulnTime *= 2f })
        defs[26] = ItemDef(26, "🪃", "부메랑 쥐돌이", "총알이 적을 뚫고 갔다가 돌아오며 한 번 더 때려요", false, 0, { p -> p.boomerang = true })
        defs[27] = ItemDef(27, "⏰", "고장난 시계", "적 총알이 35% 느려져요", false, 0, { p -> p.slowBullets = true })
        defs[28] = ItemDef(28, "🍖", "고기", "공격력 +0.7, 체력 1칸 회복", false, 0, { p -> p.dmg += 0.7f; p.hp = minOf(p.maxHp, p.hp + 2) })
        defs[29] = ItemDef(29, "🎯", "과녁", "총알 속도 +, 공격력 +0.5", false, 0, { p -> p.shotSpeed += 2f; p.dmg += 0.5f })
        defs[30] = ItemDef(30, "🌶️", "매운 고추", "맞은 적이 불타요", false, 0, { p -> p.burn = true })
        defs[31] = ItemDef(31, "🎲", "행운 주사위", "15% 확률로 3배 치명타", false, 0, { p -> p.crit = true })
        defs[32] = ItemDef(32, "💢", "분노", "맞으면 3초 동안 공격력 1.8배·연사 빨라짐", false, 0, { p -> p.rage = true })
        defs[33] = ItemDef(33, "🦷", "흡혈 이빨", "적 15마리마다 반 칸 회복", false, 0, { p -> p.vampire = true })
        defs[34] = ItemDef(34, "🛡️", "방패", "방마다 첫 피해를 막아 줘요", false, 0, { p -> p.shield = true })
        defs[35] = ItemDef(35, "🌀", "소용돌이 총알", "맞은 곳에 적을 빨아들이는 소용돌이", false, 0, { p -> p.vortex = true })
        defs[36] = ItemDef(36, "🐝", "벌집", "적을 잡으면 꿀벌 2마리가 다른 적을 쫓아가요", false, 0, { p -> p.bees += 2 })
        defs[37] = ItemDef(37, "🪞", "거울 조각", "내 총알이 적 총알을 지워요", false, 0, { p -> p.mirror = true })
        defs[38] = ItemDef(38, "🦴", "뼈다귀 방패", "도는 방패 +1, 닿은 적도 때려요", false, 0, { p -> p.orbitals += 1; p.orbitHurt = true })
        defs[39] = ItemDef(39, "👻", "유령 총알", "총알이 바위를 통과해요", false, 0, { p -> p.phase = true })
        defs[40] = ItemDef(40, "🧀", "치즈", "상점 물건이 모두 반값", false, 0, { p -> p.discount = true })
        defs[41] = ItemDef(41, "🗝️", "열쇠 꾸러미", "열쇠 +3, 동전 +10", false, 0, { p -> p.keys += 3; p.coins += 10 })
        defs[42] = ItemDef(42, "🎈", "풍선", "바위 위로 날아다녀요", false, 0, { p -> p.fly = true })
        // fireDelay is scaled here without the 0.1 floor that item 1 applies, and the same holds
        // for items 22 and 59.
        defs[43] = ItemDef(43, "⭐", "별사탕", "공격력·이동 속도·연사·사거리 조금씩 +", false, 0, { p ->
            p.dmg += 0.3f; p.speed += 0.3f; p.fireDelay *= 0.92f; p.range += 0.5f
        })
        defs[44] = ItemDef(44, "🔥", "불꽃 발자국", "지나간 자리에 불길이 남아요", false, 0, { p -> p.trail = true })
        // r is scaled by 1.3 here and by 0.7 in item 46, so holding both leaves 0.91 of the
        // starting radius. Speed drops by 0.6 with no lower bound in this effect.
        defs[45] = ItemDef(45, "🌕", "거대화", "최대 체력 +1칸·공격력 +0.5·총알 커짐, 대신 몸이 커지고 느려짐", false, 0, { p ->
            p.r *= 1.3f; p.maxHp += 2; p.hp += 2; p.dmg += 0.5f; p.shotSize += 0.04f; p.speed -= 0.6f
        })
        defs[46] = ItemDef(46, "🐜", "꼬마화", "몸이 작아져서 잘 피하고, 이동 속도 +0.5", false, 0, { p ->
            p.r *= 0.7f; p.speed += 0.5f
        })
        defs[47] = ItemDef(47, "🧿", "행운의 눈", "방을 깨면 선물이 꼭 나와요", false, 0, { p -> p.roomGift = true })
        defs[48] = ItemDef(48, "🍩", "도넛 총알", "총알 크기 1.5배, 공격력 +0.5", false, 0, { p -> p.sizeMul *= 1.5f; p.dmg += 0.5f })
        // shotSpeed falls by 2.5 but never below 4.5, so 10 becomes 7.5 while 6 becomes 4.5
        // instead of 3.5.
        defs[49] = ItemDef(49, "🎳", "볼링공", "총알이 아주 커지고 1.5배 세지만 느려요", false, 0, { p ->
            p.sizeMul *= 1.7f; p.dmgMul *= 1.5f; p.shotSpeed = maxOf(4.5f, p.shotSpeed - 2.5f)
        })
        defs[50] = ItemDef(50, "🫧", "비눗방울", "총알이 날아가면서 점점 커져요", false, 0, { p -> p.grow = true })
        // maxOf raises the rate to at least 0.05 without stacking, so a second pickup leaves it at
        // 0.05. maxHp and hp still grow by 2 on each pickup.
        defs[51] = ItemDef(51, "🍔", "햄버거", "먹은 아이템 수만큼 총알이 더 커져요, 최대 체력 +1칸", false, 0, { p ->
            p.growPer = maxOf(p.growPer, 0.05f); p.maxHp += 2; p.hp += 2
        })
        // Entries 52 to 58 pass true and a nonzero number from 2 to 4, where the passive entries
        // pass false and 0.
        defs[52] = ItemDef(52, "🎲", "재굴림 주사위", "[사용] 이 방 받침대 아이템이 다른 것으로 바뀌어요", true, 3, { })
        defs[53] = ItemDef(53, "🧪", "회복 물약", "[사용] 체력 2칸 회복", true, 4, { })
        defs[54] = ItemDef(54, "⏳", "모래시계", "[사용] 5초 동안 적과 적 총알이 멈춰요", true, 3, { })
        defs[55] = ItemDef(55, "📯", "고양이 울음", "[사용] 방 안 모든 적에게 큰 피해", true, 2, { })
        defs[56] = ItemDef(56, "🌀", "순간이동", "[사용] 이 층의 다른 방으로 (안 가 본 보물방·상점 먼저)", true, 2, { })
        defs[57] = ItemDef(57, "🐷", "저금통", "[사용] 동전 +8개", true, 3, { })
        defs[58] = ItemDef(58, "🐈", "분신술", "[사용] 8초 동안 나와 똑같이 쏘는 분신", true, 3, { })
        defs[59] = ItemDef(59, "🪄", "마법 지팡이", "총알이 빠른 레이저 빔이 되어 적을 뚫어요", false, 0, { p ->
            p.wand = true; p.pierce = true; p.shotSpeed += 8f; p.fireDelay *= 1.2f })
        defs[60] = ItemDef(60, "🐾", "발자국 폭탄", "폭탄 +5개, 폭발이 더 커져요", false, 0, { p ->
            p.bombs += 5; p.bigBomb = true })
        defs[61] = ItemDef(61, "🌈", "무지개 총알", "쏠 때마다 효과가 랜덤 (독·불·얼음·폭발·번개·유도·분열)", false, 0, { p ->
            p.rainbow = true })
        defs[62] = ItemDef(62, "👑", "왕관", "안 맞고 방을 깨면 동전 3개 + 공격력 +0.1", false, 0, { p ->
            p.crown = true })
        defs[63] = ItemDef(63, "🧟", "좀비 고양이", "잡은 적이 25% 확률로 잠깐 내 편이 돼요", false, 0, { p ->
            p.zombie = true })
    }
    /**
     * This indexes all rather than defs, so an id matches its position only because no slot is
     * null. An id outside 0..63 throws IndexOutOfBoundsException.
     */
    fun get(id: Int): ItemDef = all[id]
    /**
     * Because this is declared after init, it is built from the filled array. Declared above the
     * init block, it would see only nulls and come out empty.
     */
    val all: List<ItemDef> = defs.filterNotNull()
}
