/*
 * Draws one frame of the dungeon game onto an Android Canvas from the state held in a Game object,
 * and also lays out the on-screen touch targets. draw() first works out the tile size T and the
 * room's screen origin from the canvas size. It then paints the room and everything in it in tile
 * coordinates through sx/sy, under an optional shake translation. After restoring the canvas it
 * paints unshaken overlays, the pedestal preview, the HUD, the sticks and the pause menu in pixel
 * units through dp. The four Paint objects and the Path are shared by every helper, so each
 * drawing step sets its own colour, size and alignment first. Button rectangles are rewritten as
 * they are drawn, and the touch side can read them. The touch side supplies the stick positions
 * through the public FloatArray fields.
 */
package com.selsarel.dungeon.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * density scales every pixel size through dp(), so HUD parts keep their physical size, while room
 * content scales with T.
 */
class Renderer(private val density: Float) {
    /**
     * T is the size of one room tile in pixels; draw() recomputes it each frame before anything
     * uses sx/sy.
     */
    private var T = 1f
    /**
     * Accumulated seconds from every dt passed to draw(); all sine/cosine animation phases
     * (bobbing, flapping, pulsing, blinking) read it.
     */
    private var time = 0f

    // 화면 크기와 방(타일 좌표)의 화면 원점
    private var viewW = 1f
    private var viewH = 1f
    /**
     * Pixel position of tile coordinate (0,0), the room's top-left floor corner, recomputed in
     * draw() so the 15×8 floor is centred.
     */
    private var originX = 0f
    private var originY = 0f

    /**
     * Recomputed from density on each read; draw() uses it for side margins and drawStick uses it
     * for default stick heights.
     */
    private val zone: Float get() = density * 60f       // 하단 스틱 존
    val stickR: Float get() = density * 38f
    val aimR: Float get() = density * 38f

    // 터치 측이 쓰는 가변 영역
    var moveBase: FloatArray? = null
    /**
     * Stick base and knob positions are screen pixels at index 0 and 1, written by touch code;
     * null means that stick is idle, so drawStick falls back to its default spot and faint style.
     */
    var moveKnob: FloatArray? = null
    var aimBase: FloatArray? = null
    var aimKnob: FloatArray? = null

    /** 가방 오버레이가 열려 있으면 일시정지 화면을 그리지 않는다. */
    @Volatile var bagOpen: Boolean = false

    /**
     * Shared paints: every helper overwrites colour, size and alignment before use. The emoji
     * paint's colour is never set here, so any alpha change to it has to be put back to 255 or it
     * carries into later draws and frames.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; isFakeBoldText = true
    }
    private val emoji = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val path = Path()
    private val recF = RectF()

    // HUD 버튼 히트박스
    val pauseBtn = RectF(); val bagBtn = RectF(); val useBtn = RectF()
    /**
     * Button hit boxes are rewritten with the exact rectangles drawn each frame, so touch tests
     * match what is on screen; the pause-menu boxes are set only while drawPause runs and
     * otherwise keep their last values.
     */
    val bombBtn = RectF()
    // 일시정지 메뉴 버튼
    val resumeBtn = RectF(); val saveBtn = RectF(); val exitBtn = RectF()

    /**
     * Palettes are read by the floor variant, which draw() clamps to 1..3.
     */
    private val FLOOR = intArrayOf(0, -10663366, -13677988, -10868178)
    private val FLOOR2 = intArrayOf(0, -10137281, -13348252, -10342348)
    private val WALL = intArrayOf(0, -13753830, -15260113, -13889004)
    private val ROCK = intArrayOf(0, -7505046, -9466724, -7710118)

    /**
     * Tile to pixel mapping, e.g. with originX 538.6 and T 88.19, tile x 7.5 lands at 538.6 +
     * 661.4 = 1200 px.
     */
    private fun sx(tx: Float) = originX + tx * T
    private fun sy(ty: Float) = originY + ty * T
    /**
     * Density-independent size to pixels, e.g. dp(10f) at density 3 is 30 px.
     */
    private fun dp(v: Float) = v * density

    /**
     * Paints back to front: room, doors, objects, mobs, cat, projectiles, particles and texts
     * inside the shaken layer, then full-screen tints, preview, HUD, sticks and pause menu on top.
     */
    fun draw(c: Canvas, g: Game, dt: Float) {
        time += dt
        // Canvas size is re-read every frame, so a size change takes effect on the next draw with
        // no extra call.
        viewW = c.width.toFloat(); viewH = c.height.toFloat()

        // 좌우 스틱 존을 뺀 너비와 전체 높이에 방을 맞춘다.
        val sideMargin = zone * 2.6f   // 좌우 이동/공격 스틱 존
        val availW = viewW - sideMargin * 2f
        // 너비는 16.6 칸(15 room + 0.8 door overshoot×2), 높이는 9.6 칸(8 + 0.8×2) 기준.
        T = minOf(availW / 16.6f, viewH / 9.6f)
        // Centres the 15×8 floor, not the wall border: with the numbers above, originX = (2400 −
        // 1322.9)/2 ≈ 538.6 and originY = (1080 − 705.5)/2 ≈ 187.2.
        originX = (viewW - 15 * T) / 2f
        originY = (viewH - 8 * T) / 2f

        // Floors beyond 3 reuse palette 3 and floors below 1 use palette 1, e.g. floor 5 → variant
        // 3.
        val variant = g.floorNum.coerceIn(1, 3)

        // 배경(검은 틈)
        c.drawColor(Color.rgb(16, 12, 10))
        // This save pairs with the restore after the damage texts, so the shake translation below
        // touches only world drawing and never the HUD or overlays.
        c.save()
        if (g.shake > 0f) {
            // Two different sine/cosine frequencies make the offset wander instead of moving in a
            // line; amplitude is at most g.shake × 10 dp horizontally and × 8 dp vertically.
            c.translate(sin(time * 80f) * g.shake * dp(10f), cos(time * 65f) * g.shake * dp(8f))
        }

        // 방 틀
        fill.color = WALL[variant]
        // The wall block reaches 0.8 tile beyond the floor on every side, the same overshoot the
        // 16.6 × 9.6 fit in T reserves room for.
        recF.set(sx(-0.8f), sy(-0.8f), sx(15.8f), sy(8.8f))
        c.drawRoundRect(recF, T * 0.3f, T * 0.3f, fill)
        fill.color = FLOOR[variant]
        c.drawRect(sx(0f), sy(0f), sx(15f), sy(8f), fill)
        fill.color = FLOOR2[variant]
        // Checkerboard: tiles whose coordinates sum to an even number get the second floor shade,
        // e.g. (0,0) and (1,1) but not (1,0).
        for (fx in 0 until 15) for (fy in 0 until 8) if ((fx + fy) % 2 == 0) {
            c.drawRect(sx(fx.toFloat()), sy(fy.toFloat()), sx((fx + 1).toFloat()), sy((fy + 1).toFloat()), fill)
        }
        // 문
        drawDoors(c, g)

        val r = g.room
        // 트랩도어(바닥 구멍)
        if (r.trapdoor) {
            fill.color = Color.rgb(10, 8, 6)
            // The hole is centred on tile x 7.5, the room's middle column, between y 1.6 and 2.4;
            // three short lines are drawn across it.
            c.drawOval(sx(6.95f), sy(1.6f), sx(8.05f), sy(2.4f), fill)
            stroke.color = Color.rgb(120, 90, 60); stroke.strokeWidth = dp(2f)
            for (i in -1..1) c.drawLine(sx(7.5f + i * 0.2f), sy(1.75f), sx(7.5f + i * 0.2f), sy(2.25f), stroke)
        }
        // 돌
        for (x in 0 until 15) for (y in 0 until 8) if (r.rock[x][y]) {
            // Each rock is three layered rounded rectangles: a translucent shadow shifted
            // down-right, the palette body, then a faint highlight at the top-left.
            fill.color = Color.argb(90, 0, 0, 0)
            c.drawRoundRect(sx(x + 0.08f), sy(y + 0.16f), sx(x + 0.96f), sy(y + 1.02f), T * .25f, T * .25f, fill)
            fill.color = ROCK[variant]
            c.drawRoundRect(sx(x + 0.04f), sy(y + 0.04f), sx(x + 0.92f), sy(y + 0.9f), T * .25f, T * .25f, fill)
            fill.color = Color.argb(60, 255, 255, 255)
            c.drawRoundRect(sx(x + 0.15f), sy(y + 0.12f), sx(x + 0.55f), sy(y + 0.4f), T * .12f, T * .12f, fill)
        }

        // 받침대 + 아이템
        for (p in r.pedestals) {
            fill.color = Color.rgb(120, 120, 130)
            c.drawRoundRect(sx(p.x - 0.4f), sy(p.y - 0.05f), sx(p.x + 0.4f), sy(p.y + 0.45f), T * .1f, T * .1f, fill)
            fill.color = Color.rgb(160, 160, 172)
            c.drawRect(sx(p.x - 0.4f), sy(p.y - 0.05f), sx(p.x + 0.4f), sy(p.y + 0.08f), fill)
            // Items bob up and down by up to 0.08 tile; adding p.x to the phase keeps neighbouring
            // pedestals out of step.
            val bob = sin(time * 3f + p.x) * 0.08f
            emoji.textSize = T * 0.7f
            c.drawText(Items.get(p.item).emoji, sx(p.x), sy(p.y - 0.25f + bob), emoji)
            // A coin price takes precedence over a heart cost; if both are zero no tag is drawn.
            val tag = when {
                p.coins > 0 -> "🪙${g.price(p.coins)}"
                p.hearts > 0 -> "최대 ♥${p.hearts}칸"
                else -> ""
            }
            // The pink colour is used only for a heart-cost tag, which happens when there is no
            // coin price and hearts are above zero.
            if (tag.isNotEmpty()) label(c, tag, sx(p.x), sy(p.y + 0.85f), if (p.coins <= 0 && p.hearts > 0) Color.rgb(255, 120, 140) else Color.WHITE)
        }
        // 픽업들
        for (pk in r.pickups) {
            emoji.textSize = T * 0.5f
            // Any kind other than a coin, heart or key is drawn as a bomb.
            val icon = when (pk.kind) { Pickup.COIN -> "🪙"; Pickup.HEART -> "❤️"; Pickup.KEY -> "🔑"; else -> "💣" }
            c.drawText(icon, sx(pk.x), sy(pk.y + 0.18f), emoji)
            // Priced pickups get a coin label under them; the number shown is what g.price returns
            // for pk.price, not the raw field.
            if (pk.price > 0) label(c, "🪙${g.price(pk.price)}", sx(pk.x), sy(pk.y + 0.75f), Color.WHITE)
        }
        // 불꽃
        for (f in g.flames) {
            // Opacity follows life/max clamped to 0..1, so a flame fades out as life falls toward
            // zero.
            val a = (f.life / f.max).coerceIn(0f, 1f)
            fill.color = Color.argb((150 * a).toInt(), 255, 120, 30)
            // The outer glow radius pulses between 0.4 and 1.0 of f.r × T, with f.x offsetting the
            // phase per flame; the inner core stays fixed at 0.45.
            c.drawCircle(sx(f.x), sy(f.y), f.r * T * (0.7f + 0.3f * sin(time * 20f + f.x)), fill)
            fill.color = Color.argb((180 * a).toInt(), 255, 220, 90)
            c.drawCircle(sx(f.x), sy(f.y), f.r * T * 0.45f, fill)
        }
        // 흡입소용돌이 / 얼음(방 정지) 소용돌이
        for (v in g.vortexes) {
            val a = (v.life / v.max).coerceIn(0f, 1f)
            // The v.freeze flag alone picks light blue over violet; both fade with the same life
            // ratio.
            stroke.color = if (v.freeze) Color.argb((200 * a).toInt(), 170, 230, 255) else Color.argb((200 * a).toInt(), 160, 120, 255)
            stroke.strokeWidth = dp(2.5f)
            for (i in 0..2) {
                // Three rings grow by 0.35 tile each and shrink to 60% as the vortex's life ratio
                // drops; their 220° arcs spin at 400°/s, 120° apart.
                val rr = T * (0.4f + i * 0.35f) * (0.6f + a * 0.4f)
                c.drawArc(sx(v.x) - rr, sy(v.y) - rr, sx(v.x) + rr, sy(v.y) + rr,
                    (time * 400f + i * 120f) % 360f, 220f, false, stroke)
            }
        }

        // 슬롯머신(오락실 방)
        if (r.type == RoomType.ARCADE) {
            fill.color = Color.rgb(120, 40, 140)
            // The cabinet box and emoji centre on g.slotX/g.slotY; the label is drawn 0.95 tile
            // below that point.
            c.drawRoundRect(sx(g.slotX - 0.55f), sy(g.slotY - 0.7f), sx(g.slotX + 0.55f), sy(g.slotY + 0.5f), T * 0.15f, T * 0.15f, fill)
            emoji.textSize = T * 0.8f
            c.drawText("🎰", sx(g.slotX), sy(g.slotY + 0.25f), emoji)
            label(c, "🪙3 · 닿으면 돌려요", sx(g.slotX), sy(g.slotY + 0.95f), Color.rgb(255, 213, 79))
        }

        // 폭탄
        for (b in g.bombs) {
            // Pulse speed depends on fuse: a fuse of 1 gives frequency 10, a fuse of 0 gives 20,
            // so a lower fuse flashes faster; the size swings ±15%.
            val pulse = 1f + sin(time * (20f - b.fuse * 10f)) * 0.15f
            emoji.textSize = T * 0.55f * pulse
            c.drawText("💣", sx(b.x), sy(b.y + 0.2f), emoji)
        }
        // 몬스터
        for (m in g.mobs) if (!m.dead) drawMob(c, g, m)
        // 소환수
        for (a in g.allies) {
            fill.color = Color.argb(200, 156, 204, 101)
            c.drawCircle(sx(a.x), sy(a.y), T * 0.28f, fill)
            emoji.textSize = T * 0.4f
            c.drawText("🧟", sx(a.x), sy(a.y + 0.14f), emoji)
        }
        // 분신 고양이
        if (g.cloneT > 0f && g.state == Game.State.PLAY) {
            // Alpha is lowered only for this draw and put back at once because the emoji paint is
            // shared.
            emoji.textSize = T * 0.6f; emoji.alpha = 160
            c.drawText("🐈", sx(g.cloneX), sy(g.cloneY + 0.2f), emoji)
            emoji.alpha = 255
        }
        // 고양이
        if (g.state != Game.State.DEAD) drawCat(c, g)
        // 드론 쥐
        for (d in g.dronePos) drawMouse(c, d[0], d[1])
        // 궤도
        for ((ox, oy) in g.orbitals()) {
            // g.p.orbitHurt picks an off-white orb over the pink one; the inner ring colour is the
            // same either way.
            fill.color = if (g.p.orbitHurt) Color.rgb(245, 240, 225) else Color.rgb(236, 64, 122)
            c.drawCircle(sx(ox), sy(oy), T * 0.16f, fill)
            stroke.color = Color.rgb(255, 180, 210); stroke.strokeWidth = dp(1.5f)
            c.drawCircle(sx(ox), sy(oy), T * 0.1f, stroke)
        }
        // 탄
        for (sh in g.shots) {
            // Shot radius in pixels; each of the three branches scales it differently.
            val rr = sh.r * T
            if (sh.mine && sh.laser) {
                // 레이저: 진행 방향으로 긴 2겹 광선(보라 테두리 + 흰 심)
                val sp0 = hypot(sh.vx, sh.vy).coerceAtLeast(0.1f)
                // The speed is clamped to at least 0.1 so a stopped laser does not divide by zero;
                // it then gives a short or zero trail instead.
                val ux = sh.vx / sp0; val uy = sh.vy / sp0
                val len = 0.9f
                stroke.color = Color.rgb(236, 120, 255)
                stroke.strokeWidth = maxOf(dp(3f), rr * 1.2f)
                // The beam is drawn from the shot's position back 0.9 tile against its travel
                // direction, first thick in violet and then thin in white on top.
                c.drawLine(sx(sh.x), sy(sh.y), sx(sh.x - ux * len), sy(sh.y - uy * len), stroke)
                stroke.color = Color.WHITE
                stroke.strokeWidth = maxOf(dp(1.2f), rr * 0.4f)
                c.drawLine(sx(sh.x), sy(sh.y), sx(sh.x - ux * len), sy(sh.y - uy * len), stroke)
            } else if (sh.mine) {
                // The first true flag wins, so a critical shot is gold even if it also burns or
                // poisons.
                fill.color = when {
                    sh.crit -> Color.rgb(255, 213, 79)
                    sh.bee -> Color.rgb(255, 202, 40)
                    sh.burn -> Color.rgb(255, 112, 67)
                    sh.poison -> Color.rgb(140, 220, 120)
                    sh.explode -> Color.rgb(255, 190, 90)
                    sh.slow -> Color.rgb(160, 210, 255)
                    sh.phase -> Color.argb(170, 220, 220, 255)
                    else -> Color.rgb(150, 225, 255)
                }
                c.drawCircle(sx(sh.x), sy(sh.y), rr, fill)
                fill.color = Color.argb(220, 255, 255, 255)
                // A small white highlight offset up-left gives the player shot a shine.
                c.drawCircle(sx(sh.x) - rr * 0.3f, sy(sh.y) - rr * 0.3f, rr * 0.35f, fill)
            } else {
                fill.color = Color.argb(120, 255, 40, 60)
                // Shots without the mine flag get a translucent red halo 1.6× their radius under a
                // solid red core.
                c.drawCircle(sx(sh.x), sy(sh.y), rr * 1.6f, fill)
                fill.color = Color.rgb(255, 70, 90)
                c.drawCircle(sx(sh.x), sy(sh.y), rr, fill)
            }
        }
        // 번개
        for (bo in g.bolts) {
            stroke.color = Color.rgb(255, 245, 120); stroke.strokeWidth = dp(3f)
            // Each bolt is bent at a midpoint that wobbles up to 0.2 tile, so the line looks to
            // crackle from frame to frame.
            val midx = (bo.x1 + bo.x2) / 2f + sin(time * 50f) * 0.2f
            val midy = (bo.y1 + bo.y2) / 2f + cos(time * 40f) * 0.2f
            c.drawLine(sx(bo.x1), sy(bo.y1), sx(midx), sy(midy), stroke)
            c.drawLine(sx(midx), sy(midy), sx(bo.x2), sy(bo.y2), stroke)
        }
        // 파티클
        for (pt in g.parts) {
            fill.color = pt.color
            // Alpha follows the remaining life ratio; because fill is shared, the loop resets it
            // to 255 once done.
            fill.alpha = (255 * pt.life / pt.max).toInt().coerceIn(0, 255)
            c.drawCircle(sx(pt.x), sy(pt.y), pt.size * T, fill)
        }
        fill.alpha = 255
        // 데미지 텍스트
        for (tx in g.texts) {
            text.textAlign = Paint.Align.CENTER; text.textSize = dp(15f); text.color = tx.color
            // Opacity is min(1, life × 2): full until life falls to 0.5, then fading, e.g. life
            // 0.25 gives alpha 127.
            text.alpha = (255 * min(1f, tx.life * 2f)).toInt()
            c.drawText(tx.text, sx(tx.x), sy(tx.y), text)
        }
        text.alpha = 255

        // Ends the shaken world layer; what follows is drawn in plain screen pixels.
        c.restore()
        // 얼음 화면 효과
        if (g.freezeT > 0f) c.drawColor(Color.argb(60, 120, 180, 255))
        // 피격 붉은 섬광
        if (g.hurtFlash > 0f) c.drawColor(Color.argb((g.hurtFlash * 350).toInt().coerceAtMost(110), 255, 0, 0))

        // 줍기 미리보기 패널(가까운 받침대 위에 오버레이)
        drawPreview(c, g)

        // HUD + 스틱 + 배너
        drawHud(c, g)
        // The sticks are drawn after the HUD, so a stick overlaps any HUD element at the same
        // spot.
        drawSticks(c)

        // The dimmed pause menu is drawn last, covering everything else, and is suppressed while
        // the bag overlay flag is set.
        if (g.paused && !bagOpen) drawPause(c)
    }

    // ---------- 줍기 미리보기 ----------
    private fun drawPreview(c: Canvas, g: Game) {
        // No preview unless g.nearPedestal returns a pedestal.
        val p = g.nearPedestal() ?: return
        val d = Items.get(p.item)
        val combos = g.combosWith(p.item)
        val lines = ArrayList<Pair<String, Int>>()
        // Counts copies of this item id already in g.p.items to show how many are held.
        val owned = g.p.items.count { it == d.id }
        lines.add(Pair("${d.emoji} ${d.name}" + if (owned > 0) "  (지금 ${owned}개)" else "", Color.rgb(255, 236, 179)))
        lines.add(Pair(d.desc, Color.WHITE))
        if (d.active) {
            lines.add(Pair("사용 아이템 · 방 ${d.charge}개 깨면 충전", Color.rgb(128, 222, 234)))
            // A negative g.p.active means nothing is held, so the swap note is shown only when an
            // active item is already in hand.
            if (g.p.active >= 0) lines.add(Pair("지금 든 ${Items.get(g.p.active).emoji} ${Items.get(g.p.active).name}과 바꿔요", Color.rgb(200, 200, 200)))
        }
        // Only items listed in Items.maxStack get the stacking line, showing that map's limit.
        Items.maxStack[d.id]?.let { lines.add(Pair("겹쳐 먹기 가능 (최대 ${it}개)", Color.rgb(165, 214, 167))) }
        val priceC = g.price(p.coins)
        // The price line turns red when g.p.coins is below the adjusted price g.price(p.coins).
        if (priceC > 0) lines.add(Pair("가격 🪙${priceC} (내 동전 ${g.p.coins})", if (g.p.coins >= priceC) Color.rgb(200, 230, 200) else Color.rgb(255, 150, 150)))
        if (p.hearts > 0) lines.add(Pair("가격: 최대 체력 ${p.hearts}칸", Color.rgb(255, 140, 160)))
        // 이 아이템이 들어가는, 아직 완성하지 않은 조합
        val relevant = Combos.all.filter { (it.a == p.item || it.b == p.item) && !g.p.combos.contains(it.id) }
        // The header is added only if at least one unfinished combo involves this item; each combo
        // then adds two lines, a hint and its description.
        if (relevant.isNotEmpty()) lines.add(Pair("조합", Color.rgb(180, 170, 160)))
        for (cb in relevant) {
            val other = Items.get(if (cb.a == p.item) cb.b else cb.a)
            // A combo is marked ready when it appears in the list g.combosWith returned for this
            // item, and it gets gold text.
            val ready = combos.contains(cb)
            val hint = if (ready) "✨ 먹으면 완성! ${cb.emoji} ${cb.name}" else "+ ${other.emoji} ${other.name} → ${cb.emoji} ${cb.name}"
            lines.add(Pair(hint, if (ready) Color.rgb(255, 213, 79) else Color.rgb(200, 220, 255)))
            lines.add(Pair("   " + cb.desc, if (ready) Color.rgb(255, 230, 160) else Color.rgb(190, 190, 200)))
        }
        // Box height grows with the line count, e.g. 6 lines at density 3 give 6 × 57 + 42 = 384
        // px, with a fixed 900 px width.
        val w = dp(300f); val lh = dp(19f); val h = lines.size * lh + dp(14f)
        val cx = sx(p.x)
        var x = cx - w / 2f
        var y = sy(p.y - 0.7f) - h                   // 기본: 받침대 위쪽
        // Keeps the panel at least 6 dp from both side edges.
        x = x.coerceIn(dp(6f), viewW - w - dp(6f))
        // If the panel would start within 6 dp of the top, it is moved below the pedestal instead.
        if (y < dp(6f)) y = sy(p.y + 1.1f)           // 위가 부족하면 아래로
        fill.color = Color.argb(215, 20, 14, 12)
        c.drawRoundRect(x, y, x + w, y + h, dp(10f), dp(10f), fill)
        stroke.color = Color.rgb(255, 183, 77); stroke.strokeWidth = dp(1.5f)
        c.drawRoundRect(x, y, x + w, y + h, dp(10f), dp(10f), stroke)
        text.textAlign = Paint.Align.LEFT
        for ((i, ln) in lines.withIndex()) {
            text.textSize = dp(if (i == 0) 15f else 12.5f); text.color = ln.second
            // Each baseline sits one line-height lower, starting 8 dp into the box, with a 4 dp
            // lift so text stays inside its row.
            c.drawText(ln.first, x + dp(10f), y + dp(8f) + (i + 1) * lh - dp(4f), text)
        }
    }

    /**
     * Centred text with a translucent black copy 1 px down-right as a drop shadow, drawn before
     * the coloured text.
     */
    private fun label(c: Canvas, s: String, x: Float, y: Float, col: Int) {
        text.textAlign = Paint.Align.CENTER; text.textSize = dp(13f)
        text.color = Color.argb(170, 0, 0, 0); c.drawText(s, x + 1f, y + 1f, text)
        text.color = col; c.drawText(s, x, y, text)
    }

    private fun drawDoors(c: Canvas, g: Game) {
        val r = g.room
        // Door index picks the wall by the rectangles below: 0 top, 1 right, 2 bottom, anything
        // else left.
        for (d in 0..3) {
            // Doors that are absent or flagged hidden are not drawn at all.
            if (!r.doors[d] || r.hidden[d]) continue
            // A door whose neighbouring room g.floor.neighbor cannot return is skipped as well.
            val nb = g.floor.neighbor(r, d) ?: continue
            when (d) {
                0 -> recF.set(sx(6.9f), sy(-0.8f), sx(8.1f), sy(0.05f))
                1 -> recF.set(sx(14.95f), sy(3.4f), sx(15.8f), sy(4.6f))
                2 -> recF.set(sx(6.9f), sy(7.95f), sx(8.1f), sy(8.8f))
                else -> recF.set(sx(-0.8f), sy(3.4f), sx(0.05f), sy(4.6f))
            }
            // 테두리
            val frame = when (nb.type) {
                RoomType.BOSS -> Color.rgb(200, 40, 40)
                RoomType.TREASURE -> Color.rgb(230, 180, 40)
                RoomType.SHOP -> Color.rgb(70, 170, 90)
                else -> Color.rgb(110, 85, 65)
            }
            fill.color = frame
            c.drawRoundRect(recF, T * 0.15f, T * 0.15f, fill)
            // Shrinks the rectangle by 0.12 tile per side so the frame colour shows as a border
            // around the opening.
            recF.inset(T * 0.12f, T * 0.12f)
            // 열림/닫힘 표시: 열린 문은 어두운 틈, 닫힌 문은 나무판 색
            val open = r.cleared && (!nb.locked || g.p.keys > 0)
            fill.color = if (open) Color.rgb(8, 6, 5) else Color.rgb(70, 50, 38)
            c.drawRect(recF, fill)
            // 닫힌 문 눈금
            if (!r.cleared) {
                stroke.color = Color.rgb(40, 30, 22); stroke.strokeWidth = dp(3f)
                // Top and bottom doors get vertical planks, side doors horizontal ones, three
                // lines at 1/4, 2/4 and 3/4 of the opening.
                val horiz = d == 0 || d == 2
                for (i in 1..3) {
                    if (horiz) {
                        val x = recF.left + recF.width() * i / 4f
                        c.drawLine(x, recF.top, x, recF.bottom, stroke)
                    } else {
                        val y = recF.top + recF.height() * i / 4f
                        c.drawLine(recF.left, y, recF.right, y, stroke)
                    }
                }
            }
            // 잠김 표시 / 방 타입 아이콘(미방문 방도 표시됨)
            if (nb.locked) {
                // A lock icon takes precedence over the room type icon, so a locked boss room
                // shows only the lock.
                emoji.textSize = T * 0.42f
                c.drawText("🔒", recF.centerX(), recF.centerY() + T * 0.15f, emoji)
            } else if (nb.type == RoomType.BOSS || nb.type == RoomType.TREASURE || nb.type == RoomType.SHOP) {
                emoji.textSize = T * 0.36f
                val icon = when (nb.type) { RoomType.BOSS -> "💀"; RoomType.TREASURE -> "👑"; else -> "🛒" }
                c.drawText(icon, recF.centerX(), recF.centerY() + T * 0.13f, emoji)
            }
        }
    }

    // ---------- 몬스터 ----------
    private fun eyes(c: Canvas, cx: Float, cy: Float, r: Float, gap: Float, lx: Float, ly: Float, pupil: Int = Color.BLACK) {
        // Pupils shift 0.4 of the eye radius toward the look direction; the length is clamped to
        // 0.01 so a zero vector leaves them centred.
        val d = hypot(lx, ly).coerceAtLeast(0.01f)
        val px = lx / d * r * 0.4f
        val py = ly / d * r * 0.4f
        // Draws the left eye (s = −1) and then the right eye (s = +1), each gap away from cx.
        for (s in intArrayOf(-1, 1)) {
            fill.color = Color.WHITE
            c.drawCircle(cx + s * gap, cy, r, fill)
            fill.color = pupil
            c.drawCircle(cx + s * gap + px, cy + py, r * 0.55f, fill)
        }
    }

    /**
     * Draws one mob in its own translated and scaled frame centred at its screen position. The
     * shape is picked by m.type, and status overlays come after it, before the canvas is restored.
     */
    private fun drawMob(c: Canvas, g: Game, m: Mob) {
        val cx = sx(m.x); val cy = sy(m.y); val r = m.r * T
        // Mobs scale up while m.spawnT counts down from 0.7, e.g. spawnT 0.35 → scale 0.5; spawnT
        // 0.7 or more is clamped to 0.1 so they are never invisible.
        val grow = if (m.spawnT > 0f) (1f - m.spawnT / 0.7f).coerceIn(0.1f, 1f) else 1f
        val col = g.mobColor(m.type)
        val lx = g.p.x - m.x; val ly = g.p.y - m.y   // 고양이를 바라봄

        // From here coordinates are relative to the mob centre; the restore at the end undoes this
        // and every rotate or translate made inside the branches.
        c.save(); c.translate(cx, cy); c.scale(grow, grow)
        // 그림자
        if (!m.fly) {
            // Mobs with the fly flag get no ground shadow.
            fill.color = Color.argb(70, 0, 0, 0)
            c.drawOval(-r, r * 0.55f, r, r * 1.05f, fill)
        }
        when (m.type) {
            0 -> { // 슬라임
                fill.color = col
                // Seven overlapping circles spaced 0.9 rad apart and rotating with m.t make the
                // wobbling blob outline.
                for (i in 0 until 7) {
                    val a = i * 0.9f + m.t * 2f
                    c.drawCircle(cos(a) * r * 0.45f, sin(a) * r * 0.45f, r * 0.55f, fill)
                }
                eyes(c, 0f, -r * 0.1f, r * 0.2f, r * 0.28f, lx, ly)
            }
            1 -> { // 박쥐
                // Wing tips move up and down by up to half the radius; both wings use the same
                // flap value so they beat together.
                val flap = sin(m.t * 25f) * r * 0.5f
                fill.color = Color.rgb(90, 60, 140)
                tri(c, -r * 0.3f, 0f, -r * 1.5f, -r * 0.3f - flap, -r * 1.1f, r * 0.4f)
                tri(c, r * 0.3f, 0f, r * 1.5f, -r * 0.3f - flap, r * 1.1f, r * 0.4f)
                fill.color = col
                c.drawCircle(0f, 0f, r * 0.6f, fill)
                eyes(c, 0f, -r * 0.1f, r * 0.18f, r * 0.22f, lx, ly, Color.rgb(200, 0, 0))
            }
            2 -> { // 버섯
                fill.color = Color.rgb(240, 225, 200)
                c.drawRoundRect(-r * 0.4f, -r * 0.1f, r * 0.4f, r * 0.8f, r * 0.2f, r * 0.2f, fill)
                fill.color = col
                c.drawArc(-r, -r * 0.9f, r, r * 0.5f, 180f, 180f, true, fill)
                fill.color = Color.WHITE
                c.drawCircle(-r * 0.45f, -r * 0.45f, 0.15f * r, fill)
                c.drawCircle(r * 0.35f, -r * 0.55f, 0.12f * r, fill)
                eyes(c, 0f, r * 0.25f, r * 0.13f, r * 0.18f, lx, ly)
            }
            3 -> { // 쥐(돌진)
                // While m.state is 1 the body turns to face its velocity; otherwise it uses
                // m.angle. The shape is drawn facing +x, so the rotation points the head that way.
                val ang = if (m.state == 1) atan2(m.vy, m.vx) else m.angle
                c.rotate(Math.toDegrees(ang.toDouble()).toFloat())
                // 꼬리
                stroke.color = Color.rgb(230, 150, 160); stroke.strokeWidth = 0.12f * r
                c.drawLine(-r * 0.8f, 0f, -r * 1.5f, sin(m.t * 10f) * r * 0.3f, stroke)
                fill.color = col
                c.drawOval(-r * 0.9f, -r * 0.6f, r * 0.9f, r * 0.6f, fill)
                // 귀
                fill.color = Color.rgb(230, 150, 160)
                c.drawCircle(r * 0.35f, -r * 0.55f, r * 0.25f, fill)
                c.drawCircle(r * 0.35f, r * 0.55f, r * 0.25f, fill)
                fill.color = Color.BLACK
                c.drawCircle(r * 0.6f, -r * 0.2f, r * 0.1f, fill)
                c.drawCircle(r * 0.6f, r * 0.2f, r * 0.1f, fill)
                if (m.state == 1) { // 돌진 잔상
                    stroke.color = Color.argb(150, 255, 255, 255); stroke.strokeWidth = dp(2f)
                    // Three white speed lines trail behind the body while m.state is 1.
                    for (i in -1..1) c.drawLine(-r * 1.2f, i * r * 0.4f, -r * 2f, i * r * 0.4f, stroke)
                }
            }
            4 -> { // 가시공
                // Spins the spikes with m.t. Eight further 45° turns add up to 360°, so the
                // rotation that follows cancels the spin and the eyes stay upright.
                c.rotate(m.t * 200f)
                fill.color = Color.rgb(60, 70, 80)
                for (i in 0 until 8) { c.rotate(45f); tri(c, -r * 0.25f, -r * 0.7f, r * 0.25f, -r * 0.7f, 0f, -r * 1.25f) }
                fill.color = col
                c.drawCircle(0f, 0f, r * 0.8f, fill)
                c.rotate(-m.t * 200f)
                eyes(c, 0f, 0f, r * 0.18f, r * 0.25f, lx, ly)
            }
            5, 6 -> {
                // Types 5 and 6 share this drawing: the width grows while the top shrinks by the
                // same factor, up to ±10%.
                val squash = 1f + sin(m.t * 8f) * 0.1f
                fill.color = col
                c.drawOval(-r * squash, -r / squash * 0.85f, r * squash, r * 0.75f, fill)
                fill.color = Color.argb(80, 255, 255, 255)
                c.drawOval(-r * 0.6f, -r * 0.6f, -r * 0.1f, -r * 0.3f, fill)
                eyes(c, 0f, -r * 0.1f, r * 0.2f, r * 0.3f, lx, ly)
            }
            7 -> { // 젤리피쉬
                fill.color = Color.argb(215, 224, 247, 250)
                path.reset(); path.addCircle(0f, -r * 0.2f, r * 0.8f, Path.Direction.CW); c.drawPath(path, fill)
                path.reset(); path.moveTo(-r * 0.8f, -r * 0.2f)
                path.lineTo(-r * 0.8f, r * 0.8f)
                // The lower edge zigzags through four points alternating between 0.5 and 0.85 of
                // the radius, each swaying with its own phase.
                for (i in 0..3) path.lineTo(-r * 0.6f + i * r * 0.4f, (if (i % 2 == 0) 0.5f else 0.85f) * r + sin(m.t * 6f + i) * r * 0.1f)
                path.lineTo(r * 0.8f, r * 0.8f); path.lineTo(r * 0.8f, -r * 0.2f); path.close(); c.drawPath(path, fill)
                fill.color = Color.rgb(40, 40, 60)
                c.drawOval(-r * 0.4f, -r * 0.5f, -r * 0.1f, -r * 0.1f, fill)
                c.drawOval(r * 0.1f, -r * 0.5f, r * 0.4f, -r * 0.1f, fill)
            }
            20 -> { // 왕관 쓴 보스 — 상태 1이면 납작해짐
                // State 1 fixes the squash at 0.85; otherwise it breathes ±6%.
                val squash = when {
                    m.state == 1 -> 0.85f
                    else -> 1f + sin(m.t * 5f) * 0.06f
                }
                fill.color = col
                // The width is divided by squash while the top and crown heights are multiplied by
                // it, so a squash of 0.85 gives a wider, lower body.
                c.drawOval(-r * 1.1f / squash, -r * squash, r * 1.1f / squash, r * 0.8f, fill)       // 몸통
                // 왕관
                fill.color = Color.rgb(255, 213, 79)
                path.reset(); path.moveTo(-r * 0.5f, -r * 0.85f * squash); path.lineTo(-r * 0.45f, -r * 1.35f * squash)
                path.lineTo(-r * 0.2f, -r * 1.05f * squash); path.lineTo(0f, -r * 1.45f * squash)
                path.lineTo(r * 0.2f, -r * 1.05f * squash); path.lineTo(r * 0.45f, -r * 1.35f * squash)
                path.lineTo(r * 0.5f, -r * 0.85f * squash); path.close(); c.drawPath(path, fill)
                eyes(c, 0f, -r * 0.2f, r * 0.18f, r * 0.35f, lx, ly)
            }
            21 -> { // 상태 0일 땐 덜덜 떨림
                // Jitters sideways only in state 0; the translation is undone by the restore at
                // the end of drawMob.
                val shake = if (m.state == 0) sin(m.t * 60f) * r * 0.06f else 0f
                c.translate(shake, 0f)
                fill.color = Color.rgb(230, 150, 160)           // 귀
                c.drawCircle(-r * 0.6f, -r * 0.7f, r * 0.35f, fill)
                c.drawCircle(r * 0.6f, -r * 0.7f, r * 0.35f, fill)
                fill.color = col                                  // 본체
                c.drawCircle(0f, 0f, r, fill)
                fill.color = Color.rgb(230, 150, 160)
                c.drawCircle(0f, r * 0.35f, r * 0.15f, fill)      // 주둥이
                eyes(c, 0f, -r * 0.2f, r * 0.17f, r * 0.35f, lx, ly, Color.rgb(220, 0, 0))
                stroke.color = Color.rgb(50, 30, 20); stroke.strokeWidth = dp(2f)
                c.drawLine(r * 0.15f, -r * 0.6f, r * 0.6f, -r * 0.05f, stroke)
            }
            else -> { // 일반 눈알
                fill.color = Color.rgb(90, 40, 110)
                c.drawCircle(0f, 0f, r * 1.05f, fill)
                fill.color = col
                c.drawCircle(0f, 0f, r * 0.9f, fill)
                fill.color = Color.WHITE
                c.drawCircle(0f, 0f, r * 0.6f, fill)
                // The iris and pupil shift 0.25 and 0.3 of the radius toward the look direction,
                // so this eye looks the same way as the others.
                val d = hypot(lx, ly).coerceAtLeast(0.01f)
                fill.color = Color.rgb(200, 30, 60)
                c.drawCircle(lx / d * r * 0.25f, ly / d * r * 0.25f, r * 0.3f, fill)
                fill.color = Color.BLACK
                c.drawCircle(lx / d * r * 0.3f, ly / d * r * 0.3f, r * 0.14f, fill)
            }
        }
        // 상태 이펙트
        if (m.flash > 0f) { fill.color = Color.argb(150, 255, 255, 255); c.drawCircle(0f, 0f, r * 0.9f, fill) }
        // Status rings use different radii (1.05 and 1.15) so poison and slow both stay visible at
        // once; a burn adds a flickering blob above the mob.
        if (m.poisonT > 0f) { stroke.color = Color.argb(160, 120, 230, 90); stroke.strokeWidth = dp(2f); c.drawCircle(0f, 0f, r * 1.05f, stroke) }
        if (m.slowT > 0f) { stroke.color = Color.argb(160, 140, 200, 255); stroke.strokeWidth = dp(2f); c.drawCircle(0f, 0f, r * 1.15f, stroke) }
        if (m.burnT > 0f) {
            fill.color = Color.argb(150, 255, 120, 30)
            c.drawCircle(sin(time * 30f) * r * 0.3f, -r * 0.9f, r * 0.3f, fill)
        }
        // Restores the state saved at the start of drawMob.
        c.restore()
    }

    // ---------- 고양이 ----------
    private fun drawCat(c: Canvas, g: Game) {
        val p = g.p
        // While invulnerable, the cat is skipped in every other 1/14-second slot of time, giving 7
        // blink cycles per second.
        if (p.invuln > 0f && (time * 14).toInt() % 2 == 0) return
        // Drawn 15% larger than p.r so the sprite reads slightly bigger than the value it is
        // scaled from.
        val cx = sx(p.x); val cy = sy(p.y); val r = p.r * T * 1.15f
        val orange = Color.rgb(255, 167, 38)

        // 그림자
        fill.color = Color.argb(70, 0, 0, 0)
        c.drawOval(cx - r, cy + r * 0.6f, cx + r, cy + r * 1.1f, fill)
        // 꼬리
        stroke.color = orange; stroke.strokeWidth = r * 0.3f
        // The tail points opposite the face direction and sways up to 0.4 r; it is drawn before
        // the body so the body covers its root.
        val tw = sin(time * 6f) * r * 0.4f
        c.drawLine(cx - p.faceX * r * 0.8f, cy - p.faceY * r * 0.8f + r * 0.3f,
            cx - p.faceX * r * 1.5f + tw, cy - p.faceY * r * 1.5f + r * 0.1f, stroke)
        // 귀
        fill.color = orange
        // Ears are drawn before the body circle, which overlaps their bases.
        tri(c, cx - r * 0.85f, cy - r * 0.3f, cx - r * 0.6f, cy - r * 1.25f, cx - r * 0.1f, cy - r * 0.75f)
        tri(c, cx + r * 0.85f, cy - r * 0.3f, cx + r * 0.6f, cy - r * 1.25f, cx + r * 0.1f, cy - r * 0.75f)
        fill.color = Color.rgb(255, 205, 210) // 귀 안
        tri(c, cx - r * 0.68f, cy - r * 0.5f, cx - r * 0.58f, cy - r * 1.0f, cx - r * 0.3f, cy - r * 0.72f)
        tri(c, cx + r * 0.68f, cy - r * 0.5f, cx + r * 0.58f, cy - r * 1.0f, cx + r * 0.3f, cy - r * 0.72f)
        // 몸
        fill.color = orange
        c.drawCircle(cx, cy, r, fill)
        fill.color = Color.rgb(255, 224, 178)
        c.drawOval(cx - r * 0.55f, cy + r * 0.05f, cx + r * 0.55f, cy + r * 0.85f, fill)
        // 눈 (표정)
        eyes(c, cx, cy - r * 0.15f, r * 0.24f, r * 0.38f, p.faceX, p.faceY, Color.rgb(40, 30, 20))
        // 코
        fill.color = Color.rgb(230, 81, 0)
        // The eyes follow p.faceX/p.faceY through eyes(); the nose is a small downward triangle
        // below them.
        tri(c, cx - r * 0.1f, cy + r * 0.22f, cx + r * 0.1f, cy + r * 0.22f, cx, cy + r * 0.35f)
    }

    /**
     * Takes tile coordinates and converts them itself; the size is a fixed 0.17 tile with two ears
     * and two eyes.
     */
    private fun drawMouse(c: Canvas, wx: Float, wy: Float) {
        val r = T * 0.17f
        fill.color = Color.rgb(176, 190, 197)
        c.drawCircle(sx(wx) - r * 0.7f, sy(wy) - r * 0.7f, r * 0.45f, fill)
        c.drawCircle(sx(wx) + r * 0.7f, sy(wy) - r * 0.7f, r * 0.45f, fill)
        c.drawCircle(sx(wx), sy(wy), r, fill)
        fill.color = Color.BLACK
        c.drawCircle(sx(wx) - r * 0.3f, sy(wy) - r * 0.1f, r * 0.15f, fill)
        c.drawCircle(sx(wx) + r * 0.3f, sy(wy) - r * 0.1f, r * 0.15f, fill)
    }

    // ---------- HUD ----------
    private fun drawHud(c: Canvas, g: Game) {
        val p = g.p
        // 상단: 하트 + 재화
        val pad = dp(10f)
        val hs = dp(22f)
        text.textSize = hs; text.textAlign = Paint.Align.LEFT
        // Each heart icon stands for 2 points of maxHp, so an odd value rounds down, e.g. maxHp 7
        // draws 3 hearts.
        val fullHearts = p.maxHp / 2
        for (i in 0 until fullHearts) {
            val hx = pad + i * hs * 1.05f
            val hy = pad + hs
            // 빈 하트
            text.color = Color.argb(150, 60, 60, 60)
            c.drawText("♥", hx, hy, text)
            // How many halves of heart i are filled: with hp 3, heart 0 gets 2, heart 1 gets 1 and
            // heart 2 gets 0.
            val halves = (p.hp - i * 2).coerceIn(0, 2)
            if (halves > 0) {
                // The clip sits inside save/restore so a half heart's clip covers only the left
                // 45% of that icon and does not stay in place afterwards.
                c.save()
                // 반 칸이면 왼쪽 절반만
                if (halves == 1) c.clipRect(hx, 0f, hx + hs * 0.45f, hy + hs)
                text.color = Color.rgb(255, 60, 90)
                c.drawText("♥", hx, hy, text)
                c.restore()
            }
        }
        text.textSize = dp(16f); text.color = Color.WHITE
        val moneyY = pad + hs + dp(24f)
        // The lives counter is appended only when p.lives is above zero.
        c.drawText("🪙 ${p.coins}   🔑 ${p.keys}" + (if (p.lives > 0) "   😺 ${p.lives}" else ""), pad, moneyY, text)

        // 가방(아이템 패널) 버튼 — 재화 줄 아래
        val bagY = pad + hs + dp(36f)
        // The bag rectangle is reset every frame just below the money line, and touch code reads
        // it as the hit box.
        bagBtn.set(pad, bagY, pad + dp(92f), bagY + dp(44f))
        fill.color = Color.argb(140, 0, 0, 0)
        c.drawRoundRect(bagBtn, dp(12f), dp(12f), fill)
        stroke.color = Color.argb(160, 255, 200, 120); stroke.strokeWidth = dp(1.5f)
        c.drawRoundRect(bagBtn, dp(12f), dp(12f), stroke)
        emoji.textSize = dp(22f)
        c.drawText("🎒", bagBtn.left + dp(22f), bagBtn.centerY() + dp(8f), emoji)
        text.textAlign = Paint.Align.LEFT; text.textSize = dp(16f); text.color = Color.WHITE
        // Shows the item count, followed by the number of completed combos if there are any.
        c.drawText(p.items.size.toString() + if (p.combos.isNotEmpty()) " ✨${p.combos.size}" else "", bagBtn.left + dp(40f), bagBtn.centerY() + dp(6f), text)
        // hotbar: last items
        emoji.textSize = dp(16f)
        // Shows up to the four most recent entries of p.items in order, one icon every 22 dp under
        // the bag button.
        for ((i, it) in p.items.takeLast(4).withIndex()) {
            c.drawText(Items.get(it).emoji, pad + dp(11f) + i * dp(22f), bagBtn.bottom + dp(22f), emoji)
        }

        // 미니맵 (우상단) — 방문한 방과, 방문한 방에 붙은 비밀방 아닌 방만 그린다.
        val cell = dp(15f)
        val f = g.floor
        // A room is shown if visited, or if it is not a secret room and touches a visited room
        // through any of the four directions.
        val seen = f.rooms.values.filter { it.visited || (it.type != RoomType.SECRET && (0..3).any { d -> f.neighbor(it, d)?.visited == true }) }
        if (seen.isNotEmpty()) {
            val minx = seen.minOf { it.gx }; val maxx = seen.maxOf { it.gx }
            val miny = seen.minOf { it.gy }
            // The map is right-aligned, leaving room for the pause button: at density 3 with 4
            // columns it starts at viewW − 30 − 180 − 150 = viewW − 360.
            val ox = viewW - pad - (maxx - minx + 1) * cell - dp(50f)
            val oy = pad
            for (rm in seen) {
                val x = ox + (rm.gx - minx) * cell
                val y = oy + (rm.gy - miny) * cell
                fill.color = when {
                    // Compared by identity, so only the exact room object being played is white.
                    rm === g.room -> Color.WHITE
                    rm.visited -> Color.argb(200, 150, 150, 150)
                    else -> Color.argb(150, 70, 70, 70)
                }
                c.drawRoundRect(x + 1f, y + 1f, x + cell - 1f, y + cell - 1f, dp(2f), dp(2f), fill)
                val mark = when (rm.type) {
                    RoomType.BOSS -> Color.rgb(230, 50, 50)
                    RoomType.TREASURE -> Color.rgb(250, 200, 40)
                    RoomType.SHOP -> Color.rgb(80, 200, 100)
                    else -> 0
                }
                // 0 means no marker; only boss, treasure and shop rooms get a coloured dot.
                if (mark != 0) { fill.color = mark; c.drawCircle(x + cell / 2f, y + cell / 2f, 0.25f * cell, fill) }
            }
        }

        // The use button sits at the same x as the default aim stick but at 42% of the height; the
        // bomb button mirrors it on the left.
        val ux = viewW - zone * 1.6f
        val bx = zone * 1.6f; val by = viewH * 0.42f; val br = dp(28f)
        // 능동 아이템 (있을 때만)
        if (p.active >= 0) {
            val ready = g.activeReady
            val rect = RectF(ux - br, by - br, ux + br, by + br)
            fill.color = if (ready) Color.argb(200, 0, 120, 140) else Color.argb(140, 0, 0, 0)
            c.drawOval(rect, fill)
            stroke.color = if (ready) Color.rgb(128, 222, 234) else Color.rgb(255, 213, 79); stroke.strokeWidth = dp(4f)
            // Arc fill is charge over max, clamped; charge 2 of 4 sweeps 180° clockwise from the
            // top. A max of 0 is treated as 1 to avoid dividing by zero.
            val gauge = (p.charge / g.activeMax.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
            c.drawArc(rect.left + dp(3f), rect.top + dp(3f), rect.right - dp(3f), rect.bottom - dp(3f), -90f, gauge * 360f, false, stroke)
            emoji.textSize = dp(26f); emoji.alpha = if (ready) 255 else 130
            c.drawText(Items.get(p.active).emoji, rect.centerX(), rect.centerY() + dp(9f), emoji)
            emoji.alpha = 255
            text.textAlign = Paint.Align.CENTER; text.textSize = dp(11f); text.color = Color.WHITE
            c.drawText(if (ready) "사용!" else "${p.charge}/${g.activeMax}", rect.centerX(), rect.bottom + dp(13f), text)
            // The hit box matches the drawn circle; with no active item it is emptied so no touch
            // lands in it.
            useBtn.set(rect)
        } else useBtn.setEmpty()

        // 폭탄 버튼
        run {
            val rect = RectF(bx - br, by - br, bx + br, by + br)
            // The button dims when p.bombs is zero but stays drawn and keeps its hit box.
            fill.color = if (p.bombs > 0) Color.argb(170, 60, 40, 30) else Color.argb(90, 0, 0, 0)
            c.drawOval(rect, fill)
            emoji.textSize = dp(24f); emoji.alpha = if (p.bombs > 0) 255 else 100
            c.drawText("💣", rect.centerX(), rect.centerY() + dp(8f), emoji)
            emoji.alpha = 255
            text.textAlign = Paint.Align.CENTER; text.textSize = dp(12f); text.color = Color.WHITE
            c.drawText(p.bombs.toString(), rect.centerX(), rect.bottom + dp(13f), text)
            bombBtn.set(rect)
        }

        // 일시정지 버튼
        val ps = dp(40f)
        // Pause box is 40 dp square in the top-right corner, with two white bars and the floor
        // number drawn under it.
        pauseBtn.set(viewW - pad - ps, pad, viewW - pad, pad + ps)
        fill.color = Color.argb(120, 0, 0, 0)
        c.drawRoundRect(pauseBtn, dp(10f), dp(10f), fill)
        fill.color = Color.WHITE
        val pcx = pauseBtn.centerX(); val pcy = pauseBtn.centerY()
        c.drawRect(pcx - dp(8f), pcy - dp(9f), pcx - dp(3f), pcy + dp(9f), fill)
        c.drawRect(pcx + dp(3f), pcy - dp(9f), pcx + dp(8f), pcy + dp(9f), fill)
        text.textAlign = Paint.Align.RIGHT; text.textSize = dp(13f); text.color = Color.argb(200, 255, 255, 255)
        c.drawText("지하 ${g.floorNum}층", viewW - pad, pad + ps + dp(18f), text)

        // 보스 HP바
        val boss = g.boss
        // The bar appears only for a live boss whose spawn countdown has ended.
        if (boss != null && !boss.dead && boss.spawnT <= 0f) {
            val bw = viewW * 0.4f; val bx0 = (viewW - bw) / 2f; val byb = viewH - dp(22f)
            fill.color = Color.argb(160, 0, 0, 0); c.drawRoundRect(bx0, byb, bx0 + bw, byb + dp(12f), dp(6f), dp(6f), fill)
            fill.color = Color.rgb(230, 50, 60)
            // The red fill's width is hp/maxHp clamped to 0..1, e.g. 30 of 120 fills a quarter of
            // the 40%-wide bar.
            c.drawRoundRect(bx0, byb, bx0 + bw * (boss.hp / boss.maxHp).coerceIn(0f, 1f), byb + dp(12f), dp(6f), dp(6f), fill)
        }

        // 배너
        if (g.bannerT > 0f) {
            // Full opacity while g.bannerT is 1 or more, then fading over the last second; the
            // subtitle fades with it.
            val a = (255 * min(1f, g.bannerT)).toInt()
            text.textAlign = Paint.Align.CENTER; text.textSize = dp(28f)
            text.color = Color.argb(a, 0, 0, 0); c.drawText(g.banner, viewW / 2f + 2f, viewH * 0.24f + 2f, text)
            text.color = Color.argb(a, 255, 236, 179); c.drawText(g.banner, viewW / 2f, viewH * 0.24f, text)
            if (g.bannerSub.isNotEmpty()) {
                text.textSize = dp(16f); text.color = Color.argb(a, 255, 255, 255)
                c.drawText(g.bannerSub, viewW / 2f, viewH * 0.24f + dp(26f), text)
            }
        }

        // The death and win screens both draw a dimming layer and large centred text through
        // big(); other states add nothing here.
        text.textAlign = Paint.Align.CENTER
        when (g.state) {
            Game.State.DEAD -> big(c, "쓰러졌어요…", Color.rgb(255, 120, 120))
            Game.State.WIN -> big(c, "탈출 성공! 🎉", Color.rgb(255, 213, 79))
            else -> {}
        }
    }

    private fun big(c: Canvas, s: String, col: Int) {
        // The translucent black wash dims the whole screen, HUD included, before the message is
        // drawn.
        c.drawColor(Color.argb(110, 0, 0, 0))
        text.textAlign = Paint.Align.CENTER; text.textSize = dp(46f); text.color = col
        c.drawText(s, viewW / 2f, viewH / 2f, text)
    }

    // ---------- 스틱 ----------
    private fun drawStick(c: Canvas, base: FloatArray?, knob: FloatArray?, defaultX: Float, label: String, r: Float) {
        // An idle stick sits at defaultX and 1.5 zones above the bottom; the knob defaults to the
        // base centre.
        val bx = base?.get(0) ?: defaultX
        val by = base?.get(1) ?: (viewH - zone * 1.5f)
        fill.color = Color.argb(if (base != null) 70 else 35, 255, 255, 255)
        c.drawCircle(bx, by, r, fill)
        val kx = knob?.get(0) ?: bx
        val ky = knob?.get(1) ?: by
        fill.color = Color.argb(if (base != null) 150 else 60, 255, 255, 255)
        c.drawCircle(kx, ky, r * 0.42f, fill)
        // The caption is drawn only while the stick is idle; an active stick is drawn brighter
        // with no label.
        if (base == null) {
            text.textAlign = Paint.Align.CENTER; text.textSize = dp(12f)
            text.color = Color.argb(120, 255, 255, 255)
            c.drawText(label, bx, by + r + dp(14f), text)
        }
    }

    private fun drawSticks(c: Canvas) {
        // The move stick defaults to the left side and the aim stick to the right, each 1.6 zones
        // in from the edge.
        drawStick(c, moveBase, moveKnob, zone * 1.6f, "이동", stickR)
        drawStick(c, aimBase, aimKnob, viewW - zone * 1.6f, "쏘기", aimR)
    }

    // ---------- 일시정지 ----------
    private fun drawPause(c: Canvas) {
        // Dims the whole frame; the three buttons are laid out in one centred row at 46% of the
        // height.
        c.drawColor(Color.argb(170, 0, 0, 0))
        val cx = viewW / 2f
        text.textAlign = Paint.Align.CENTER; text.textSize = dp(36f); text.color = Color.WHITE
        c.drawText("잠깐 멈춤", cx, viewH * 0.32f, text)
        val bw = dp(160f); val bh = dp(54f); val gap = dp(14f)
        val y0 = viewH * 0.46f
        // Example at density 3 with cx 1200: resume spans 438–918, save 960–1440 and exit
        // 1482–1962, each 480 px wide with 42 px gaps.
        resumeBtn.set(cx - bw * 1.5f - gap, y0, cx - bw * 0.5f - gap, y0 + bh)
        saveBtn.set(cx - bw * 0.5f, y0, cx + bw * 0.5f, y0 + bh)
        exitBtn.set(cx + bw * 0.5f + gap, y0, cx + bw * 1.5f + gap, y0 + bh)
        // Relies on the centred alignment set above; each button's label is drawn in whatever text
        // colour is set at that moment.
        fun pb(r: RectF, col: Int, label: String) {
            fill.color = col; c.drawRoundRect(r, dp(14f), dp(14f), fill)
            text.textSize = dp(18f); c.drawText(label, r.centerX(), r.centerY() + dp(7f), text)
        }
        pb(resumeBtn, Color.rgb(255, 152, 0), "계속하기")
        pb(saveBtn, Color.rgb(67, 160, 71), "저장하고 나가기")
        pb(exitBtn, Color.rgb(80, 86, 100), "포기하기")
        text.textSize = dp(13f); text.color = Color.argb(190, 255, 255, 255)
        c.drawText("싸우던 방은 다음에 그 방 입구부터 다시 해요", cx, y0 + bh + dp(30f), text)
    }

    // ---------- 그리기 헬퍼 ----------
    private fun tri(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        // Uses the shared path and fill, so the caller must set fill.color first; coordinates are
        // in whatever transform the canvas has at the time.
        path.reset(); path.moveTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3); path.close()
        c.drawPath(path, fill)
    }
}
