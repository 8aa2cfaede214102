/*
 * Runs one dungeon run as a step-by-step simulation on a 15 by 8 tile room. update advances
 * timers, bombs, allies, the player, firing, familiars, field effects, shots and mobs in that
 * order, then handles pickups, room clearing and exits. Input arrives through the volatile move
 * and aim fields and the actions useActive and placeBomb, and callers read the public lists,
 * banners and counters back. Anything spawned while a list is being walked is staged in newShots,
 * newMobs, newAllies or pendingPeds and merged afterwards. Entering a room resets per-room state,
 * stocks the room once, spawns enemies and autosaves, and toJson and restore carry floor, pool,
 * player counters and rooms through JSON.
 */
package com.selsarel.dungeon.game

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Every random choice made in this class, from the item pool shuffle to drops and mob behaviour,
 * draws from rnd, and floor generation is handed the same source. A non-null saved object goes to
 * restore instead of generating floor 1.
 */
class Game(
    private val fx: Fx,
    private val rnd: Random = Random.Default,
    val maxFloor: Int = 3,
    saved: JSONObject? = null
) {
    enum class State { PLAY, DEAD, WIN }

    var state = State.PLAY
        private set
    /**
     * stateT restarts at zero when state becomes DEAD or WIN. update adds dt before its PLAY
     * check, so stateT keeps growing after the run has ended.
     */
    var stateT = 0f
        private set
    /**
     * With END_DELAY 2.5, a run that died at stateT 0 reports finished once stateT passes 2.5, and
     * particles and texts keep updating during those frames.
     */
    val finished: Boolean get() = state != State.PLAY && stateT > END_DELAY
    /**
     * Counts only frames that are in PLAY and not paused; restore reloads it from the save.
     */
    var time = 0f
        private set
    /**
     * Volatile, so a write from another thread is seen by update, which returns at once while this
     * is true; useActive and placeBomb also refuse to act while paused.
     */
    @Volatile
    var paused = false

    val p = Player()
    /**
     * floor and room are assigned only in newFloor, enter and restore, and both are set during
     * init, so they exist before any public method can run.
     */
    lateinit var floor: Floor
        private set
    lateinit var room: Room
        private set
    var floorNum = 1
        private set

    val mobs = ArrayList<Mob>()
    val shots = ArrayList<Shot>()
    val parts = ArrayList<Particle>()
    val texts = ArrayList<FloatText>()
    val bolts = ArrayList<Bolt>()
    /**
     * Staging list: shots created while shots is being iterated are collected here and appended by
     * updateShots, so shots is never modified mid-walk.
     */
    private val newShots = ArrayList<Shot>()
    private val newMobs = ArrayList<Mob>()

    var banner = ""
        private set
    var bannerT = 0f
        private set
    var bannerSub = ""
        private set
    var kills = 0
        private set
    var shake = 0f
        private set
    var hurtFlash = 0f
        private set
    /**
     * Refers to the current room's boss while it lives; spawnBoss sets it, and enter and bossDown
     * clear it.
     */
    var boss: Mob? = null
        private set

    /**
     * Movement input. movePlayer scales a vector longer than 1 down to length 1, so (1, 1) moves
     * at p.speed rather than 1.41 times it.
     */
    @Volatile
    var moveX = 0f
    @Volatile
    var moveY = 0f
    /**
     * Aim input: only its direction is used, and a length below AIM_DEAD (0.25) stops both the
     * player and the drones from firing.
     */
    @Volatile
    var aimX = 0f
    @Volatile
    var aimY = 0f

    // 아직 나오지 않은 아이템(섞인 순서). 저장에 포함.
    private val pool: MutableList<Int> = Items.all.map { it.id }.shuffled(rnd).toMutableList()
    /**
     * spawnBoss reads entry (floorNum - 1) % 3, so over floors 1 to 3 each of the three boss types
     * appears once, in shuffled order, and a fourth floor would repeat the first. The order is
     * saved, so a restored run keeps it.
     */
    private val bossOrder: MutableList<Int> = mutableListOf(20, 21, 22).also { it.shuffle(rnd) }

    /**
     * Holds one mutable [x, y] pair per drone. familiars grows the list up to p.drones, starting
     * each new drone at the player, and enter empties it.
     */
    val dronePos = ArrayList<FloatArray>()
    private var droneCd = 0f
    var orbitAngle = 0f
        private set

    // ── 이동/충돌 ─────────────────────────────────────────

    // 빈 칸까지의 BFS 거리장(적 경로 탐색, 빈 자리 찾기)
    private val distBuf = IntArray(120)
    /**
     * Queue for the breadth-first search in flood. Each of the 120 cells (15 columns by 8 rows,
     * index i * 8 + j) is enqueued at most once, because distBuf is set before enqueuing, so tail
     * never passes 120.
     */
    private val qBuf = IntArray(120)

    val vortexes = ArrayList<Vortex>()
    val flames = ArrayList<Flame>()
    val bombs = ArrayList<Bomb>()
    val allies = ArrayList<Ally>()
    private val newAllies = ArrayList<Ally>()
    private val pendingPeds = ArrayList<Pedestal>()

    /**
     * Timers in seconds: vortexCd limits vortex spawns from hits, trailT paces flame drops,
     * freezeT stops mobs and enemy shots, and cloneT keeps the clone firing.
     */
    private var vortexCd = 0f
    private var trailT = 0f
    var freezeT = 0f
        private set
    var cloneT = 0f
        private set
    /**
     * hurt sets this and enter resets it; checkClear pays the crown bonus only while it is still
     * false.
     */
    private var hurtInRoom = false
    /**
     * needT throttles need messages to one per 1.5 s, slotCd rearms the slot machine, and pedCd
     * briefly blocks every pedestal after an active item is swapped.
     */
    private var needT = 0f
    private var slotCd = 0f
    private var pedCd = 0f

    /**
     * The clone stands 1.1 tiles to the side of the facing direction, a quarter turn away. Facing
     * right (1, 0) puts it at (p.x, p.y + 1.1), and facing up (0, -1) puts it at (p.x + 1.1, p.y).
     */
    val cloneX: Float get() = p.x - p.faceY * 1.1f
    val cloneY: Float get() = p.y + p.faceX * 1.1f

    // 방을 깬 상태일 때 저장 콜백으로 JSON 문자열을 넘긴다
    var onSave: ((String) -> Unit)? = null
    /**
     * Writes only when the current room is cleared; toJson stores neither mobs nor shots.
     */
    fun saveNow() { if (room.cleared) autosave() }

    /**
     * The property initialisers above run before this block, so pool, bossOrder, distBuf and the
     * entity lists already exist when newFloor or restore uses them. onSave is still null here, so
     * the autosave inside enter does nothing during construction.
     */
    init {
        if (saved != null) restore(saved) else newFloor(1)
    }

    val slotX = 7.5f
    val slotY = 3f
    var slotText = ""
        private set

    /**
     * Called after entering a room, clearing one, killing a boss, taking a pickup in a cleared
     * room, playing the slot machine and revealing a hidden door. Nothing is written once state
     * has left PLAY, and exceptions from serialising or from the callback are swallowed.
     */
    private fun autosave() {
        val cb = onSave ?: return
        if (state != State.PLAY) return
        try {
            cb(toJson().toString())
        } catch (e: Exception) {
            // 저장 실패는 무시한다
        }
    }

    /**
     * Health multiplier for ordinary mobs: 1.0 on floor 1, 1.35 on floor 2 and 1.7 on floor 3.
     * Bosses use their own 0.6 step in mob.
     */
    private val hpScale get() = 1f + (floorNum - 1) * 0.35f   // 층이 깊어질수록 적이 단단해진다

    /**
     * The floor generator receives rnd. The banner falls back to a generated name past the end of
     * FLOOR_NAMES, and only floor 1 gets a subtitle.
     */
    private fun newFloor(n: Int) {
        floorNum = n
        floor = Floor(n, rnd)
        enter(floor.start, -1)
        show(FLOOR_NAMES.getOrElse(n) { "지하 ${n}층" }, if (n == 1) "왼손으로 움직이고, 오른손으로 쏴요" else "")
    }

    /**
     * bannerT counts down in update; a new call replaces any banner that is still counting.
     */
    private fun show(t: String, sub: String = "") { banner = t; bannerSub = sub; bannerT = 2.6f }

    /**
     * fromDir is the door the player left through in the previous room, numbered as in checkExit
     * (0 top, 1 right, 2 bottom, 3 left), so the player appears at side (fromDir + 2) % 4. Leaving
     * through door 1 gives side 3 and places the player at (0.75, 4). A value of -1 means a
     * teleport or a new floor and uses the centre (7.5, 4).
     */
    private fun enter(r: Room, fromDir: Int, keepPos: Boolean = false) {
        room = r
        r.visited = true
        // Per-room entities are dropped rather than carried over, so an uncleared room spawns a
        // fresh set of mobs on re-entry.
        mobs.clear(); shots.clear(); newShots.clear(); newMobs.clear(); boss = null
        if (!keepPos) {
            if (fromDir < 0) { p.x = 7.5f; p.y = 4f }
            else when ((fromDir + 2) % 4) {
                0 -> { p.x = 7.5f; p.y = 0.75f }
                1 -> { p.x = 14.25f; p.y = 4f }
                2 -> { p.x = 7.5f; p.y = 7.25f }
                else -> { p.x = 0.75f; p.y = 4f }
            }
        }
        dronePos.clear(); vortexes.clear(); flames.clear(); bombs.clear(); allies.clear(); newAllies.clear()
        // The shield recharges on every room entry, so it can absorb one hit per room.
        p.shieldReady = p.shield
        hurtInRoom = false
        freezeT = 0f
        // 들어온 문은 숨겨진 문이라도 드러낸다
        if (fromDir >= 0) r.hidden[(fromDir + 2) % 4] = false
        // Stocking runs before spawning and only once per room, guarded by r.stocked, which toJson
        // saves.
        stock(r)
        // Cleared rooms stay empty, and a boss room spawns only its boss.
        if (!r.cleared) {
            if (r.type == RoomType.BOSS) spawnBoss() else spawnMobs()
        }
        if (fromDir >= 0) fx.sound(Snd.DOOR)
        autosave()
    }

    /**
     * Takes items from the front of the shuffled pool, so they come out in shuffle order. Returns
     * null once the pool is empty, and callers then skip the pedestal.
     */
    private fun nextItem(): Int? = if (pool.isEmpty()) null else pool.removeAt(0)

    /** 방 종류별 보급(방마다 한 번만). */
    private fun stock(r: Room) {
        if (r.stocked) return
        r.stocked = true
        when (r.type) {
            RoomType.TREASURE -> {
                nextItem()?.let { r.pedestals.add(Pedestal(it, 7.5f, 3.5f)) }
            }
            RoomType.SHOP -> {
                nextItem()?.let { r.pedestals.add(Pedestal(it, 4.5f, 2.5f, coins = 15)) }
                nextItem()?.let { r.pedestals.add(Pedestal(it, 10.5f, 2.5f, coins = 15)) }
                // 소모품 매대: 하트·열쇠·폭탄
                r.pickups.add(Pickup(Pickup.HEART, 6f, 5.5f, price = 3))
                r.pickups.add(Pickup(Pickup.KEY, 9f, 5.5f, price = 5))
                r.pickups.add(Pickup(Pickup.BOMB, 7.5f, 6.4f, price = 5))
            }
            RoomType.SECRET -> {
                nextItem()?.let { r.pedestals.add(Pedestal(it, 7.5f, 3.5f)) }
                // 비밀방은 공짜 동전과 폭탄
                repeat(3) { r.pickups.add(Pickup(Pickup.COIN, 5.5f + it * 2f, 6f)) }
                r.pickups.add(Pickup(Pickup.BOMB, 10.5f, 2f))
            }
            else -> {}
        }
    }

    /**
     * Breadth-first search over the four orthogonal neighbours from tile (ti, tj). It leaves in
     * distBuf the step count to every reachable non-rock tile and -1 everywhere else. The start
     * tile is given 0 without a rock check.
     */
    private fun flood(ti: Int, tj: Int) {
        distBuf.fill(-1)
        var head = 0
        var tail = 0
        distBuf[ti * 8 + tj] = 0
        qBuf[tail++] = ti * 8 + tj
        while (head < tail) {
            val c = qBuf[head++]
            val ci = c / 8
            val cj = c % 8
            for (d in 0..3) {
                val ni = ci + DX[d]
                val nj = cj + DY[d]
                if (ni in 0 until 15 && nj in 0 until 8 && !room.rock[ni][nj]) {
                    val k = ni * 8 + nj
                    if (distBuf[k] < 0) {
                        distBuf[k] = distBuf[c] + 1
                        qBuf[tail++] = k
                    }
                }
            }
        }
    }

    /**
     * Samples the segment every 0.2 tiles, and at each sample tests the centre and two points
     * offset by r to either side. It returns false if any of these falls in a rock tile. For a
     * 0.5-tile segment steps is 3, so 4 positions times 3 offsets are tested. The 0.01 floor on
     * dist keeps the division finite when both ends coincide.
     */
    fun clearLine(x0: Float, y0: Float, x1: Float, y1: Float, r: Float = 0.25f): Boolean {
        val dist = hypot(x1 - x0, y1 - y0)
        val steps = (dist / 0.2f).toInt() + 1
        // (px, py) is the segment's left-hand normal scaled to r, so offsets -1 and 1 trace the
        // two edges of a body of radius r moving along it.
        val px = -(y1 - y0) / dist.coerceAtLeast(0.01f) * r
        val py = (x1 - x0) / dist.coerceAtLeast(0.01f) * r
        for (k in 0..steps) {
            val t = k / steps.toFloat()
            val x = x0 + (x1 - x0) * t
            val y = y0 + (y1 - y0) * t
            for (o in intArrayOf(-1, 0, 1)) {
                if (room.isRock(kotlin.math.floor(x + px * o).toInt(), kotlin.math.floor(y + py * o).toInt())) return false
            }
        }
        return true
    }

    /**
     * Returns the next waypoint for a body moving from (fx, fy) to (tx, ty). If the straight path
     * is clear, that is the target itself. Otherwise it is the centre of the neighbouring tile,
     * among all eight, with the smallest BFS distance to the target tile. If the target tile is
     * rock, or no neighbour is reachable, the target is returned and the mover pushes straight at
     * it.
     */
    fun nextStep(fx: Float, fy: Float, tx: Float, ty: Float, r: Float = 0.3f): Pair<Float, Float> {
        if (clearLine(fx, fy, tx, ty, r)) return tx to ty
        val ti = tx.toInt().coerceIn(0, 14)
        val tj = ty.toInt().coerceIn(0, 7)
        val fi = fx.toInt().coerceIn(0, 14)
        val fj = fy.toInt().coerceIn(0, 7)
        // The target tile is checked before flooding because flood seeds its start tile without
        // looking for rock.
        if (room.rock[ti][tj]) return tx to ty
        flood(ti, tj)
        var best = -1
        var bi = fi; var bj = fj
        // 바위 모서리를 깎아 지나가지 않도록 대각이동은 양옆이 막히지 않았을 때만
        for (di in -1..1) for (dj in -1..1) {
            if (di == 0 && dj == 0) continue
            val ni = fi + di; val nj = fj + dj
            if (ni !in 0 until 15 || nj !in 0 until 8) continue
            if (room.rock[ni][nj]) continue
            if (di != 0 && dj != 0 && (room.isRock(fi + di, fj) || room.isRock(fi, fj + dj))) continue
            val d = distBuf[ni * 8 + nj]
            if (d >= 0 && (best < 0 || d < best)) { best = d; bi = ni; bj = nj }
        }
        if (best < 0) return tx to ty
        return bi + 0.5f to bj + 0.5f
    }

    /**
     * Returns a unit direction toward the player. Flying mobs aim straight, and the others follow
     * nextStep using their own radius. The 0.01 floor keeps the division finite when the mob
     * already sits on its waypoint.
     */
    private fun chase(m: Mob): Pair<Float, Float> {
        val (gx, gy) = if (m.fly) p.x to p.y else nextStep(m.x, m.y, p.x, p.y, m.r)
        val d = hypot(gx - m.x, gy - m.y).coerceAtLeast(0.01f)
        return (gx - m.x) / d to (gy - m.y) / d
    }

    /**
     * Tries up to 300 random tiles and accepts the first that is open, connected to the centre
     * tile (7, 4) and at least minDist from the player. If every try fails, the fixed point (13,
     * 1.5) is used.
     */
    private fun freeSpot(minDist: Float): Pair<Float, Float> {
        flood(7, 4)
        repeat(300) {
            val i = rnd.nextInt(15); val j = rnd.nextInt(8)
            if (room.isRock(i, j) || distBuf[i * 8 + j] < 0) return@repeat
            val x = i + 0.5f; val y = j + 0.5f
            if (hypot(x - p.x, y - p.y) >= minDist) return x to y
        }
        return 13f to 1.5f
    }

    /**
     * Builds a mob from its type's base health, radius and flying flag; any type not listed, which
     * here means 22, gets 90, 0.9 and flying. Types 20 and up scale by 1 + 0.6 per floor past the
     * first, and the rest by hpScale. A type 20 on floor 3 has 70 * 2.2 = 154 health; a type 0 on
     * floor 2 has 3 * 1.35 = 4.05.
     */
    private fun mob(type: Int, x: Float, y: Float): Mob {
        val (hp, r, fly) = when (type) {
            0 -> Triple(3f, 0.32f, false)
            1 -> Triple(2f, 0.26f, true)
            2 -> Triple(5f, 0.34f, false)
            3 -> Triple(5f, 0.32f, false)
            4 -> Triple(7f, 0.34f, false)
            5 -> Triple(6f, 0.4f, false)
            6 -> Triple(2f, 0.24f, false)
            7 -> Triple(6f, 0.34f, true)
            20 -> Triple(70f, 0.95f, false)
            21 -> Triple(80f, 0.85f, false)
            else -> Triple(90f, 0.9f, true)
        }
        val bossMul = if (type >= 20) 1f + (floorNum - 1) * 0.6f else hpScale
        return Mob(type, x, y, hp * bossMul, r, fly).also {
            // The random first cooldown of 1 to 2.2 s staggers the opening attacks of a fresh
            // room.
            it.cd = 1f + rnd.nextFloat() * 1.2f
            // Type 4 starts on one of the four diagonals (45, 135, 225 or 315 degrees) at speed
            // 2.6, and updateMobs only reflects that velocity off obstacles.
            if (type == 4) {
                val a = (rnd.nextInt(4) * 90 + 45) * PI.toFloat() / 180f
                it.vx = cos(a) * 2.6f
                it.vy = sin(a) * 2.6f
            }
            it.angle = rnd.nextFloat() * 6.28f
        }
    }

    /**
     * Floor 1 draws from a list in which type 0 appears twice, and later floors from a list with
     * two entries of type 7, so those types come up twice as often as each other entry. Floor 1
     * spawns 2 to 4 mobs, floor 2 spawns 4 to 6 and floor 3 spawns 5 to 7, each at least 3.5 tiles
     * from the player.
     */
    private fun spawnMobs() {
        val kinds = if (floorNum == 1) intArrayOf(0, 0, 1, 2, 3, 5) else intArrayOf(0, 1, 2, 3, 4, 5, 7, 7)
        val n = (if (floorNum == 1) 2 else 3) + rnd.nextInt(3) + (floorNum - 1)
        repeat(n) {
            val (x, y) = freeSpot(3.5f)
            mobs.add(mob(kinds[rnd.nextInt(kinds.size)], x, y))
        }
    }

    /**
     * The boss type comes from the saved shuffled order. spawnT 1.2 keeps the boss inert and
     * unhittable at first, because updateMobs, shot hits and explosions all skip mobs whose spawnT
     * is above zero.
     */
    private fun spawnBoss() {
        val type = bossOrder[(floorNum - 1) % bossOrder.size]
        val b = mob(type, 7.5f, 2.2f).also { it.spawnT = 1.2f; it.cd = 1.5f }
        mobs.add(b)
        boss = b
        show("\ubcf4\uc2a4: " + MOB_NAMES[type])
        fx.sound(Snd.BOSS)
    }

    /**
     * Advances the game by one step. dt is capped at 0.05 s, so a 0.2 s hitch advances the game
     * only 0.05 s, which limits how far shots and bodies travel per collision test. effects runs
     * before the state check, so particles, texts and bolts keep fading after death or victory.
     */
    fun update(dtIn: Float) {
        if (paused) return
        val dt = min(dtIn, 0.05f)
        stateT += dt
        effects(dt)
        if (state != State.PLAY) return
        time += dt
        bannerT -= dt
        needT -= dt
        shake = max(0f, shake - dt)
        hurtFlash = max(0f, hurtFlash - dt)
        p.invuln = max(0f, p.invuln - dt)
        p.rageT = max(0f, p.rageT - dt)
        freezeT = max(0f, freezeT - dt)
        cloneT = max(0f, cloneT - dt)
        slotCd -= dt
        pedCd -= dt
        updateBombs(dt)
        updateAllies(dt)
        movePlayer(dt)
        fire(dt)
        familiars(dt)
        fieldEffects(dt)
        updateShots(dt)
        updateMobs(dt)
        // hurt, reached from updateShots or updateMobs, may have just ended the run, and in that
        // case pickups, clearing and exits are skipped.
        if (state != State.PLAY) return
        collect()
        checkClear()
        checkExit()
    }

    /**
     * Gives the centre of door d along its wall: x 7.5 for the top and bottom doors, y 4 for the
     * side doors.
     */
    private fun doorGap(d: Int): Float = if (d == 0 || d == 2) 7.5f else 4f

    /**
     * A door is passable only if it exists, the room is cleared, the door is not hidden, a
     * neighbour lies behind it, and that neighbour is unlocked or the player holds a key. The key
     * itself is spent later, in checkExit.
     */
    fun doorOpen(d: Int): Boolean {
        if (!room.doors[d] || !room.cleared || room.hidden[d]) return false
        val n = floor.neighbor(room, d) ?: return false
        return !n.locked || p.keys > 0
    }

    /**
     * Tests a circle of radius r at (x, y) for collision. The four walls block everything except
     * the player inside an open door's gap, and non-flying bodies are also blocked by rock tiles
     * that overlap their bounding box.
     */
    private fun solid(x: Float, y: Float, r: Float, player: Boolean, fly: Boolean = false): Boolean {
        // 벽: 문이 열린 방향의 가운데 구간만 통로
        fun inGap(d: Int): Boolean = player && doorOpen(d) && when (d) {
            // The gap's half-width is 0.62 minus the radius: a player of radius 0.3 passes only
            // while within 0.32 of the door centre, and movePlayer's nudge brings the player into
            // that band.
            0, 2 -> abs(x - doorGap(d)) < 0.5f - r + 0.12f
            else -> abs(y - doorGap(d)) < 0.5f - r + 0.12f
        }
        if (y - r < 0f && !inGap(0)) return true
        if (x + r > 15f && !inGap(1)) return true
        if (y + r > 8f && !inGap(2)) return true
        if (x - r < 0f && !inGap(3)) return true
        if (fly) return false // 날아다니는 존재는 바위도 무시
        val i0 = kotlin.math.floor(x - r).toInt()
        val i1 = kotlin.math.floor(x + r).toInt()
        val j0 = kotlin.math.floor(y - r).toInt()
        val j1 = kotlin.math.floor(y + r).toInt()
        for (i in i0..i1) for (j in j0..j1) {
            if (!room.isRock(i, j)) continue
            val nx = x.coerceIn(i.toFloat(), i + 1f)
            val ny = y.coerceIn(j.toFloat(), j + 1f)
            val ddx = x - nx; val ddy = y - ny
            // The distance from the centre to the closest point of the rock square is compared
            // against 0.9 r squared, which is about 0.95 r, so a body may overlap a rock corner by
            // roughly 5 percent of its radius.
            if (ddx * ddx + ddy * ddy < r * r * 0.9f) return true
        }
        return false
    }

    /**
     * Moves the player by input times p.speed times dt, first along x and then along y, keeping
     * each axis only if the new spot is not solid. Pushing diagonally into a wall therefore still
     * slides along it.
     */
    private fun movePlayer(dt: Float) {
        var mx = moveX; var my = moveY
        val m = hypot(mx, my)
        // A stick at (0.8, 0.8) has length 1.13 and becomes (0.71, 0.71).
        if (m > 1f) { mx /= m; my /= m }
        // 열린 문 쪽으로 달려가면 살짝 빨려 들어간다 — 문 양옆 모서리에 끼는 답답함 방지
        for (d in 0..3) {
            if (!doorOpen(d)) continue
            val toward = when (d) {
                0 -> my < -0.3f; 1 -> mx > 0.3f
                2 -> my > 0.3f; else -> mx < -0.3f
            }
            if (!toward) continue
            val nearWall = when (d) {
                0 -> p.y < 1.4f; 1 -> p.x > 13.6f
                2 -> p.y > 6.6f; else -> p.x < 1.4f
            }
            if (!nearWall) continue
            if (d == 0 || d == 2) {
                // The nudge closes the offset from the door centre at 8 per second, becoming a
                // full snap once 8 * dt reaches 1. It applies only within 1.2 tiles of the centre
                // and 1.4 tiles of the wall.
                if (abs(p.x - doorGap(d)) < 1.2f) p.x += (doorGap(d) - p.x) * min(1f, 8f * dt)
            } else {
                if (abs(p.y - doorGap(d)) < 1.2f) p.y += (doorGap(d) - p.y) * min(1f, 8f * dt)
            }
        }
        val nx = p.x + p.speed * mx * dt
        if (!solid(nx, p.y, p.r, true, p.fly)) p.x = nx
        val ny = p.y + p.speed * my * dt
        if (!solid(p.x, ny, p.r, true, p.fly)) p.y = ny
    }

    // ── 전투 ─────────────────────────────────────────────

    private fun fire(dt: Float) {
        // The cooldown keeps counting down while the player is not aiming, so the first shot after
        // a pause leaves at once.
        p.fireCd -= dt
        if (hypot(aimX, aimY) < AIM_DEAD) return
        // 8방향 정렬 + 방향은 항상 갱신(연사 간격과 무관하게 조준 방향을 바라본다)
        val a8 = (atan2(aimY, aimX) / (PI.toFloat() / 4f)).roundToInt() * (PI.toFloat() / 4f)
        // The aim was snapped to the nearest multiple of 45 degrees. Aim (1, 0.5) has an angle of
        // 0.46 rad, and 0.46 / 0.785 rounds to 1, which gives 45 degrees and the direction (0.71,
        // 0.71).
        val dx = cos(a8); val dy = sin(a8)
        p.faceX = dx; p.faceY = dy
        if (p.fireCd > 0f) return
        // Rage cuts the interval to 70 percent, so a fireDelay of 0.5 s becomes 0.35 s.
        p.fireCd = p.fireDelay * (if (p.rageT > 0f) 0.7f else 1f)
        volley(p.x, p.y, dx, dy, p.damage, p.shotSize)
        if (cloneT > 0f) volley(cloneX, cloneY, dx, dy, p.damage, p.shotSize)
        if (p.backShot) shoot(p.x, p.y, -dx, -dy, p.damage * 0.7f, p.shotSize)
        fx.sound(Snd.SHOOT)
    }

    /**
     * Fires 2 * spread + 1 shots fanned 0.2 rad apart around the direction. With twin, each
     * becomes a pair offset 0.15 to either side of its path, so spread 1 with twin gives 6 shots.
     */
    private fun volley(x: Float, y: Float, dx: Float, dy: Float, dmg: Float, size: Float) {
        val base = atan2(dy, dx)
        val offs = if (p.twin) floatArrayOf(-0.15f, 0.15f) else floatArrayOf(0f)
        for (k in -p.spread..p.spread) {
            val a = base + k * 0.2f
            val ux = cos(a); val uy = sin(a)
            for (o in offs) shoot(x - uy * o, y + ux * o, ux, uy, dmg, size)
        }
    }

    private fun shoot(x: Float, y: Float, dx: Float, dy: Float, dmg: Float, size: Float) {
        val life = p.range / p.shotSpeed * (if (p.boomerang) 1.3f else 1f)
        var d = dmg
        var sz = size
        // A crit, rolled at 15 percent when p.crit is set, triples damage and widens the shot by
        // half before the radius is computed.
        val crit = p.crit && rnd.nextFloat() < 0.15f
        if (crit) { d *= 3f; sz *= 1.5f }
        if (p.blade && p.boomerang) { d *= 1.4f; sz *= 1.4f }
        // 아이템이 늘어날수록 탄도 같이 커진다
        val grow = 1f + min(p.items.size * p.growPer, if (p.growPer > 0.03f) 1.5f else 0.5f)
        // Radius rises with damage through a factor that stops at 2.6, and the final radius is
        // capped at 0.62. Shot size 0.1, sizeMul 1, grow 1 and damage 3.5 give 0.85 + 0.42 = 1.27,
        // so r = 0.127.
        val r = min(p.sizeMul * sz * grow * min(0.85f + d * 0.12f, 2.6f), 0.62f)
        // life = range / shotSpeed makes a shot travel about range tiles, or 1.3 times that for
        // boomerangs; it starts a quarter tile ahead of the shooter.
        val s = Shot(x + dx * 0.25f, y + dy * 0.25f, dx * p.shotSpeed, dy * p.shotSpeed, d, r, life, true)
        s.homing = p.homing; s.pierce = p.pierce; s.bounce = p.bounce
        s.split = p.split; s.explode = p.explode; s.poison = p.poison; s.slow = p.slow
        s.chain = p.chain; s.wiggle = p.wiggle; s.boomerang = p.boomerang; s.burn = p.burn
        s.crit = crit; s.phase = p.phase; s.splitExplode = p.splitExplode; s.grow = p.grow
        s.burstEnd = p.burstEnd; s.laser = p.wand
        // 무지개: 발사마다 무작위 속성 1~2개
        if (p.rainbow) repeat(if (p.rainbow2) 2 else 1) {
            when (rnd.nextInt(7)) {
                0 -> s.poison = true; 1 -> s.burn = true; 2 -> s.slow = true; 3 -> s.explode = true
                4 -> s.chain = true; 5 -> s.homing = true; else -> s.split = true
            }
        }
        newShots.add(s)
    }

    private fun familiars(dt: Float) {
        while (dronePos.size < p.drones) dronePos.add(floatArrayOf(p.x, p.y))
        dronePos.forEachIndexed { i, d ->
            val a = i * 0.9f + 2.3561945f
            // Each drone eases toward a point 0.7 tiles behind the player's facing, plus a small
            // offset that depends on its index, covering 6 * dt of the remaining distance per
            // frame.
            val tx = p.x - p.faceX * 0.7f + cos(i + a) * 0.35f
            val ty = p.y - p.faceY * 0.7f + sin(i + a) * 0.35f
            d[0] += (tx - d[0]) * min(1f, dt * 6f)
            d[1] += (ty - d[1]) * min(1f, dt * 6f)
        }
        droneCd -= dt
        // Drones fire together every 0.55 s while the aim stick is past AIM_DEAD. They shoot along
        // the player's snapped facing at 60 percent damage with a fixed size of 0.09.
        if (p.drones > 0 && droneCd <= 0f && hypot(aimX, aimY) > AIM_DEAD) {
            droneCd = 0.55f
            for (d in dronePos) shoot(d[0], d[1], p.faceX, p.faceY, 0.6f * p.damage, 0.09f)
        }
        // orbitAngle turns 3 rad per second, one lap in about 2.1 s, and orbitals spaces the
        // shields from it.
        orbitAngle += 3f * dt
    }

    /**
     * Places p.orbitals shields evenly on a circle of radius 0.95 around the player, so 3 shields
     * sit 120 degrees apart. With none, the range is empty and the division never runs.
     */
    fun orbitals(): List<Pair<Float, Float>> = (0 until p.orbitals).map { i ->
        val a = orbitAngle + i * 2f * PI.toFloat() / p.orbitals
        (p.x + cos(a) * 0.95f) to (p.y + sin(a) * 0.95f)
    }

    /**
     * A shot is blocked outside the room rectangle or, unless phase is set, inside a rock tile.
     * Shots get no door gaps.
     */
    private fun shotSolid(x: Float, y: Float, phase: Boolean = false): Boolean =
        x < 0f || x > 15f || y < 0f || y > 8f ||
            (!phase && room.isRock(kotlin.math.floor(x).toInt(), kotlin.math.floor(y).toInt()))

    /**
     * Moves every live shot one step and resolves its hits. Staged shots are merged first, so
     * shots fired this frame move at once, and enemy shots hold still while freezeT runs.
     */
    private fun updateShots(dt: Float) {
        shots.addAll(newShots)
        newShots.clear()
        val orbs = orbitals()
        for (s in shots) {
            if (s.dead || (!s.mine && freezeT > 0f)) continue
            s.t += dt
            s.life -= dt
            val speed = hypot(s.vx, s.vy).coerceAtLeast(0.1f)
            if (s.mine) {
                // Homing steers toward the nearest active mob within 5 tiles, turning at most 6
                // rad per second and keeping its speed. The angle difference is wrapped into the
                // range minus pi to pi, so the shot takes the shorter turn.
                if (s.homing && !s.returning) {
                    val target = mobs.filter { !it.dead && it.spawnT <= 0f }
                        .minByOrNull { hypot(it.x - s.x, it.y - s.y) }
                    if (target != null && hypot(target.x - s.x, target.y - s.y) < 5f) {
                        val want = atan2(target.y - s.y, target.x - s.x)
                        var cur = atan2(s.vy, s.vx)
                        var diff = want - cur
                        while (diff > PI) diff -= 2 * PI.toFloat()
                        while (diff < -PI) diff += 2 * PI.toFloat()
                        cur += diff.coerceIn(-6f * dt, dt * 6f)
                        s.vx = cos(cur) * speed
                        s.vy = sin(cur) * speed
                    }
                }
                // A boomerang turns back at half its life and clears its hit set, so it can strike
                // the same mobs again on the way back.
                if (s.boomerang && !s.returning && s.life < s.maxLife * 0.5f) {
                    s.returning = true
                    s.hit.clear()
                }
                // A returning shot flies straight at the player at its current speed and vanishes
                // within 0.4 tiles. Its life is held at 0.1 or more so it cannot expire on the
                // way, and it skips the wall checks below.
                if (s.returning) {
                    val d = hypot(p.x - s.x, p.y - s.y)
                    if (d < 0.4f) { s.dead = true; continue }
                    s.vx = (p.x - s.x) / d * speed
                    s.vy = (p.y - s.y) / d * speed
                    s.life = max(s.life, 0.1f)
                }
            }
            // Growing shots widen by 0.28 tiles per second up to 0.65.
            if (s.grow) s.r = (s.r + 0.28f * dt).coerceAtMost(0.65f)
            var mx = s.vx * dt
            var my = s.vy * dt
            // Wiggle adds a sway perpendicular to the velocity, following cos(14 t), so one sway
            // cycle takes about 0.45 s.
            if (s.wiggle) {
                val w = cos(s.t * 14f) * 2.4f * dt
                mx += -s.vy / speed * w
                my += s.vx / speed * w
            }
            val nx = s.x + mx
            // Each axis is tested separately, so a bouncing shot flips only the component that
            // hit. A player shot with bounces left reverses and spends one; any other shot is
            // destroyed.
            if (shotSolid(nx, s.y, s.mine && s.phase) && !s.returning) {
                if (!s.mine || s.bounce <= 0) { kill(s); continue }
                s.vx = -s.vx
                s.bounce -= 1
            } else s.x = nx
            val ny = s.y + my
            if (shotSolid(s.x, ny, s.mine && s.phase) && !s.returning) {
                if (!s.mine || s.bounce <= 0) { kill(s); continue }
                s.vy = -s.vy
                s.bounce -= 1
            } else s.y = ny
            // burstEnd makes six children 60 degrees apart at speed 6, each with 40 percent
            // damage, 55 percent radius and 0.45 s life. They inherit homing, poison, burn and
            // slow but not burstEnd, so they do not burst again.
            if (s.life <= 0f) {
                // 끝에서 6갈래로 터진다
                if (s.mine && s.burstEnd) {
                    for (k in 0 until 6) {
                        val a = k * PI.toFloat() / 3f
                        val c = Shot(s.x, s.y, cos(a) * 6f, sin(a) * 6f, s.dmg * 0.4f, s.r * 0.55f, 0.45f, true)
                        c.homing = s.homing; c.poison = s.poison; c.burn = s.burn; c.slow = s.slow
                        newShots.add(c)
                    }
                }
                kill(s)
                continue
            }
            // A player shot that passes through targets (pierce, boomerang or returning) records
            // each mob in s.hit and skips mobs already recorded, so it damages each mob once per
            // pass. Any other player shot dies on its first hit.
            if (s.mine) {
                for (m in mobs) {
                    if (m.dead || m.spawnT > 0f || hypot(m.x - s.x, m.y - s.y) > m.r + s.r) continue
                    val through = s.pierce || s.returning || s.boomerang
                    if (through && !s.hit.add(m)) continue
                    hitMob(m, s)
                    if (!through) { s.dead = true; break }
                }
                // With mirror, a live player shot erases every enemy shot it overlaps, with a 0.05
                // margin.
                if (p.mirror && !s.dead) {
                    for (e in shots) {
                        if (!e.mine && !e.dead && hypot(e.x - s.x, e.y - s.y) < e.r + s.r + 0.05f) {
                            e.dead = true
                            puff(e.x, e.y, -1968642, 4, 1f)
                        }
                    }
                }
                // Player shots stop here and never reach the orbital or player checks below.
                continue
            }
            // An enemy shot within 0.3 tiles of an orbital is destroyed, and with reflect a homing
            // player shot is sent toward the nearest mob.
            if (orbs.any { (ox, oy) -> hypot(ox - s.x, oy - s.y) < 0.3f }) {
                s.dead = true
                if (p.reflect) reflect(s)
                continue
            }
            // The player's hit circle is 85 percent of p.r, smaller than the body used against
            // walls.
            if (p.invuln <= 0f && hypot(p.x - s.x, p.y - s.y) < p.r * 0.85f + s.r) {
                s.dead = true
                hurt()
            }
        }
        // Shots created during this pass, from splits, bursts, reflections and bees released by
        // kills, are appended here and first move on the next call.
        shots.removeAll { it.dead }
        shots.addAll(newShots)
        newShots.clear()
    }

    private fun kill(s: Shot) {
        s.dead = true
        if (s.mine) puff(s.x, s.y, -4987396, 3, 1f) else puff(s.x, s.y, -30080, 3, 1f)
    }

    /**
     * Applies a player shot's damage and on-hit effects to mob m. Poison lasts 3 s and burn 2 s,
     * each keeping the larger of the old and new per-second damage (40 and 60 percent of the hit),
     * and slow halves the mob's movement for 2.5 s.
     */
    private fun hitMob(m: Mob, s: Shot) {
        damage(m, s.dmg)
        if (s.crit) texts.add(FloatText("\uce58\uba85\ud0c0!", m.x, m.y - 0.5f, 0.6f, -10929))
        if (s.poison) { m.poisonT = 3f; m.poisonDmg = max(m.poisonDmg, s.dmg * 0.4f) }
        if (s.burn) { m.burnT = 2f; m.burnDmg = max(m.burnDmg, s.dmg * 0.6f) }
        if (s.slow) m.slowT = 2.5f
        if (s.explode) explosion(s.x, s.y, s.dmg * 0.6f, p.explodeRadius)
        // Vortex spawns from hits are limited to one per 0.8 s, however many shots land.
        if (p.vortex && vortexCd <= 0f) {
            vortexes.add(Vortex(s.x, s.y, 1.2f, p.vortexFreeze))
            vortexCd = 0.8f
        }
        if (s.chain) {
            // 가까운 적으로 번개가 옮겨 간다
            var from = m
            val done = hashSetOf(m)
            repeat(p.chainCount) {
                val o = mobs.filter { it !in done && !it.dead && it.spawnT <= 0f }
                    .minByOrNull { hypot(it.x - from.x, it.y - from.y) }
                if (o != null && hypot(o.x - from.x, o.y - from.y) < 3.2f) {
                    bolts.add(Bolt(from.x, from.y, o.x, o.y, 0.18f))
                    done.add(o)
                    damage(o, s.dmg * 0.5f)
                    from = o
                }
            }
        }
        // Split creates two children 0.75 rad to either side of the heading, at the same speed,
        // with half damage, 70 percent radius and 0.45 s life. They pierce and already list m as
        // hit, so they pass through the mob that spawned them.
        if (s.split) {
            val a = atan2(s.vy, s.vx)
            val sp = hypot(s.vx, s.vy)
            for (sign in intArrayOf(-1, 1)) {
                val b = sign * 0.75f + a
                val c = Shot(s.x, s.y, cos(b) * sp, sin(b) * sp, s.dmg * 0.5f, s.r * 0.7f, 0.45f, true)
                c.homing = s.homing; c.poison = s.poison; c.slow = s.slow; c.burn = s.burn
                c.explode = s.splitExplode
                c.hit.add(m)
                c.pierce = true
                newShots.add(c)
            }
        }
    }

    /**
     * Damages every active mob whose edge lies within radius of the point, so larger mobs are
     * caught from farther away.
     */
    private fun explosion(x: Float, y: Float, dmg: Float, radius: Float) {
        puff(x, y, -22746, 14, 2.2f)
        for (m in mobs) {
            if (!m.dead && m.spawnT <= 0f && hypot(m.x - x, m.y - y) < m.r + radius) damage(m, dmg)
        }
        fx.sound(Snd.BOOM)
        shake = max(shake, 0.12f)
    }

    /**
     * Dead mobs are ignored, so die runs once per mob. quiet skips the flash and sound, and
     * poison, burn, flames, orbitals and allies use it because they deal small amounts every
     * frame.
     */
    private fun damage(m: Mob, d: Float, quiet: Boolean = false) {
        if (m.dead) return
        m.hp -= d
        if (!quiet) {
            m.flash = 0.08f
            fx.sound(Snd.HIT)
        }
        if (m.hp <= 0f) die(m)
    }

    /**
     * Handles a kill. For every mob it counts the kill, makes particles and runs slime splitting,
     * vampire healing, bees and zombie allies. A boss then goes to bossDown, and an ordinary mob
     * rolls coin and item drops.
     */
    private fun die(m: Mob) {
        m.dead = true
        kills++
        puff(m.x, m.y, mobColor(m.type), if (m.boss) 40 else 12, if (m.boss) 3f else 1.5f)
        fx.sound(if (m.boss) Snd.BOOM else Snd.KILL)
        // 슬라임은 작은 슬라임 둘로 갈라진다
        if (m.type == 5) {
            // A type 5 slime splits into two type 6 slimes half a tile apart. They are staged in
            // newMobs, and checkClear treats that list as occupied, so the room stays uncleared
            // until they die.
            repeat(2) { k -> newMobs.add(mob(6, m.x + (k - 0.5f) * 0.5f, m.y).also { it.spawnT = 0f }) }
        }
        // Vampire heals 1 hp after every 15 kills. The counter resets even at full health, when
        // nothing is healed.
        if (p.vampire) {
            p.vampKills += 1
            if (p.vampKills >= 15) {
                p.vampKills = 0
                if (p.hp < p.maxHp) {
                    p.hp += 1
                    text("\ud761\ud608 +\u00bd\u2665", -37220)
                }
            }
        }
        // Each non-boss kill releases p.bees small homing shots in random directions at speed 5,
        // with half damage and 1.6 s life, carrying the player's poison and burn.
        if (p.bees > 0 && !m.boss) {
            repeat(p.bees) {
                val a = rnd.nextFloat() * 6.28f
                val b = Shot(m.x, m.y, cos(a) * 5f, sin(a) * 5f, p.damage * 0.5f, 0.08f, 1.6f, true)
                b.homing = true
                b.bee = true
                b.poison = p.poison
                b.burn = p.burn
                newShots.add(b)
            }
        }
        // Zombie raises an ally with 7 s of life from 25 percent of non-boss kills.
        if (p.zombie && !m.boss && rnd.nextFloat() < 0.25f) newAllies.add(Ally(m.x, m.y, 7f))
        if (m.boss) {
            bossDown(m)
            return
        }
        // Each kill has a 6 percent coin chance, or 12 percent with lucky.
        if (rnd.nextFloat() < (if (p.lucky) 0.12f else 0.06f)) drop(Pickup.COIN, m.x, m.y)
        // Allows at most one mob-dropped item per room, tracked by room.mobItem, which is saved.
        // The chance is 1.5 percent per kill, or 2.5 with lucky, and nothing drops once the pool
        // is empty.
        if (!room.mobItem && rnd.nextFloat() < (if (p.lucky) 0.025f else 0.015f)) {
            nextItem()?.let {
                val (x, y) = spot(m.x, m.y)
                room.pedestals.add(Pedestal(it, x, y))
                room.mobItem = true
                show(
                    "\u2728 \uc544\uc774\ud15c\uc774 \ub5a8\uc5b4\uc84c\uc5b4\uc694!",
                    Items.get(it).emoji + " \uac00\uae4c\uc774 \uac00\uc11c \ud655\uc778\ud574 \ubcf4\uc138\uc694"
                )
                fx.sound(Snd.ITEM)
                fx.vibrate(80L)
            }
        }
    }

    private fun drop(kind: Int, x: Float, y: Float) {
        val (bx, by) = spot(x, y)
        room.pickups.add(Pickup(kind, bx, by))
    }

    /** 바위 옆이면 가장 가까운 닿을 수 있는 빈 칸으로 옮긴다. */
    private fun spot(x: Float, y: Float): Pair<Float, Float> {
        // The point is first clamped to at least 0.6 from every wall, then the 3 by 3 tiles around
        // it are checked for rock. A kill at (3.2, 4.9) beside a rock ends at (3.5, 4.5) when that
        // tile is open and reachable from the centre, since it is 0.5 away.
        var bx = x.coerceIn(0.6f, 14.4f)
        var by = y.coerceIn(0.6f, 7.4f)
        val i = bx.toInt()
        val j = by.toInt()
        val nearRock = (-1..1).any { di -> (-1..1).any { dj -> room.isRock(i + di, j + dj) } }
        if (nearRock) {
            flood(7, 4)
            var best = Float.MAX_VALUE
            for (a in 0 until 15) for (b in 0 until 8) {
                if (!room.rock[a][b] && distBuf[a * 8 + b] >= 0) {
                    val d = hypot(a + 0.5f - x, b + 0.5f - y)
                    if (d < best) {
                        best = d
                        bx = a + 0.5f
                        by = b + 0.5f
                    }
                }
            }
        }
        return bx to by
    }

    /**
     * Ends a boss fight. Other mobs are marked dead without die, so they add no kills or drops,
     * and queued spawns and enemy shots are removed. The room is then cleared with a trapdoor, and
     * the active item gains 2 charge up to its maximum.
     */
    private fun bossDown(m: Mob) {
        boss = null
        for (o in mobs) {
            if (!o.dead && o !== m) {
                o.dead = true
                puff(o.x, o.y, mobColor(o.type), 8, 1f)
            }
        }
        newMobs.clear()
        shots.forEach { if (!it.mine) it.dead = true }
        room.cleared = true
        room.trapdoor = true
        if (p.active >= 0) p.charge = min(activeMax, p.charge + 2)
        nextItem()?.let { room.pedestals.add(Pedestal(it, 5f, 5f)) }
        // When maxHp is above 2, a 40 percent chance adds a second item whose pedestal costs one
        // heart, which collect takes as 2 maxHp.
        if (p.maxHp > 2 && rnd.nextFloat() < 0.4f) {
            nextItem()?.let { room.pedestals.add(Pedestal(it, 10f, 5f, hearts = 1)) }
        }
        show(
            "\ubcf4\uc2a4 \ucc98\uce58!",
            if (floorNum >= maxFloor) "\uac00\uc6b4\ub370 \uad6c\uba4d\uc73c\ub85c \ud0c8\ucd9c\ud574\uc694"
            else "\uac00\uc6b4\ub370 \uad6c\uba4d\uc73c\ub85c \ub0b4\ub824\uac00\uc694"
        )
        shake = 0.5f
        fx.sound(Snd.CLEAR)
        fx.vibrate(250L)
        autosave()
    }

    /**
     * Enemy shots deal 1 damage, with radius 0.14 and a 6 s life. Their speed grows 10 percent per
     * floor, and slowBullets cuts it to 65 percent: speed 4.2 on floor 3 becomes 5.04, or 3.28
     * with slowBullets.
     */
    private fun enemyShot(x: Float, y: Float, angle: Float, speed: Float) {
        val v = (if (p.slowBullets) 0.65f else 1f) * speed * (1f + (floorNum - 1) * 0.1f)
        newShots.add(Shot(x, y, cos(angle) * v, sin(angle) * v, 1f, 0.14f, 6f, false))
    }

    private fun aimAt(m: Mob): Float = atan2(p.y - m.y, p.x - m.x)

    /** 이동하고 막힌 축을 비트로 돌려준다(1: x, 2: y). */
    private fun moveMob(m: Mob, vx: Float, vy: Float, dt: Float): Int {
        // Moves one axis at a time like the player, but without door gaps. Bit 1 marks a refused x
        // step and bit 2 a refused y step, so type 4 flips only the matching velocity component.
        var hit = 0
        val nx = m.x + vx * dt
        if (!solid(nx, m.y, m.r, false, m.fly)) m.x = nx else hit = hit or 1
        val ny = m.y + vy * dt
        if (!solid(m.x, ny, m.r, false, m.fly)) m.y = ny else hit = hit or 2
        return hit
    }

    /**
     * Runs mob behaviour for one frame. While freezeT runs, no mob moves, attacks, ticks timers or
     * deals contact damage, but dead mobs are still removed and staged ones merged.
     */
    private fun updateMobs(dt: Float) {
        if (freezeT > 0f) {
            mobs.removeAll { it.dead }
            mobs.addAll(newMobs)
            newMobs.clear()
            return
        }
        for (m in mobs) {
            if (m.dead) continue
            // A spawning mob only counts down; it neither moves, attacks nor touches the player
            // until spawnT reaches zero.
            if (m.spawnT > 0f) {
                m.spawnT -= dt
                continue
            }
            m.t += dt
            m.stateT += dt
            m.cd -= dt
            m.flash = max(0f, m.flash - dt)
            // Slow halves every movement speed below but leaves attack cooldowns unchanged.
            val sp = if (m.slowT > 0f) 0.5f else 1f
            m.slowT -= dt
            // Poison and burn deal their stored per-second damage times p.dotMul each frame,
            // quietly. A mob they kill skips the rest of its turn.
            if (m.poisonT > 0f) {
                m.poisonT -= dt
                damage(m, m.poisonDmg * p.dotMul * dt, true)
                if (m.dead) continue
            }
            if (m.burnT > 0f) {
                m.burnT -= dt
                damage(m, m.burnDmg * p.dotMul * dt, true)
                if (m.dead) continue
            }
            val dx = p.x - m.x
            val dy = p.y - m.y
            val d = hypot(dx, dy).coerceAtLeast(0.01f)
            when (m.type) {
                // Type 0 walks toward the player at 1.5 tiles per second using pathfinding.
                0 -> {
                    val (ux, uy) = chase(m)
                    moveMob(m, ux * 1.5f * sp, 1.5f * uy * sp, dt)
                }
                // Type 1 flies on a randomly drifting heading at 2.2, plus a 0.9 pull toward the
                // player, so it wanders while closing in.
                1 -> {
                    m.angle += (rnd.nextFloat() - 0.5f) * 8f * dt
                    moveMob(m, (cos(m.angle) * 2.2f + dx / d * 0.9f) * sp, (sin(m.angle) * 2.2f + dy / d * 0.9f) * sp, dt)
                }
                // Type 2 stays put and fires one aimed shot per cooldown. The cooldown shrinks by
                // 0.2 s per floor, from 2.1 s on floor 1 to 1.7 s on floor 3.
                2 -> {
                    if (m.cd <= 0f) {
                        enemyShot(m.x, m.y, aimAt(m), 4.2f)
                        m.cd = 2.3f - floorNum * 0.2f
                    }
                }
                // Type 3 wanders along one of four axis directions, re-chosen every 1.4 s. Once
                // off cooldown and within 0.45 of the player's row or column, it charges at speed
                // 7. The charge ends on hitting anything or after 1 s, followed by a 1.5 s
                // cooldown.
                3 -> {
                    // 배회하다 같은 줄에 서면 돌진
                    if (m.state == 0) {
                        if (m.stateT > 1.4f) {
                            m.angle = rnd.nextInt(4) * PI.toFloat() / 2
                            m.stateT = 0f
                        }
                        moveMob(m, cos(m.angle) * 1.1f * sp, sin(m.angle) * 1.1f * sp, dt)
                        if (m.cd <= 0f && (abs(dx) < 0.45f || abs(dy) < 0.45f)) {
                            m.state = 1
                            m.stateT = 0f
                            if (abs(dx) < 0.45f) {
                                m.vx = 0f
                                m.vy = if (dy > 0f) 7f else -7f
                            } else {
                                m.vy = 0f
                                m.vx = if (dx > 0f) 7f else -7f
                            }
                        }
                    } else {
                        val hit = moveMob(m, m.vx * sp, m.vy * sp, dt)
                        if (hit != 0 || m.stateT > 1f) {
                            m.state = 0
                            m.stateT = 0f
                            m.cd = 1.5f
                        }
                    }
                }
                // Type 4 keeps its diagonal speed and reflects it on whichever axis was blocked.
                4 -> {
                    val hit = moveMob(m, m.vx * sp, m.vy * sp, dt)
                    if (hit and 1 != 0) m.vx = -m.vx
                    if (hit and 2 != 0) m.vy = -m.vy
                }
                // Type 5 hops: every 1.2 s it picks a direction toward the player, and it moves at
                // 2.4 only during the first 0.5 s of each cycle.
                5 -> {
                    if (m.stateT > 1.2f) {
                        m.stateT = 0f
                        val (ux, uy) = chase(m)
                        m.vx = ux * 2.4f
                        m.vy = 2.4f * uy
                    }
                    if (m.stateT < 0.5f) moveMob(m, m.vx * sp, m.vy * sp, dt)
                }
                // Type 6 chases like type 0 but faster, at 2.1.
                6 -> {
                    val (ux, uy) = chase(m)
                    moveMob(m, ux * 2.1f * sp, 2.1f * uy * sp, dt)
                }
                // Type 7 flies on a heading re-chosen every 2 s at 0.9. Every 2.6 s it fires four
                // shots in a cross, alternating between axis-aligned and diagonal sets.
                7 -> {
                    if (m.stateT > 2f) {
                        m.angle = rnd.nextFloat() * 6.28f
                        m.stateT = 0f
                    }
                    moveMob(m, cos(m.angle) * 0.9f * sp, sin(m.angle) * 0.9f * sp, dt)
                    if (m.cd <= 0f) {
                        val off = if (m.count++ % 2 == 0) 0f else PI.toFloat() / 4
                        for (k in 0 until 4) enemyShot(m.x, m.y, k * PI.toFloat() / 2 + off, 3.6f)
                        m.cd = 2.6f
                    }
                }
                20 -> slimeKing(m, dx, dy, d, dt, sp)
                21 -> ratBoss(m, dx, dy, d, dt, sp)
                22 -> eyeTower(m, dt, sp)
                else -> {}
            }
            // Contact damage uses 75 percent of the player's radius, and the early return stops
            // the loop once hurt has ended the run.
            if (p.invuln <= 0f && hypot(p.x - m.x, p.y - m.y) < m.r + p.r * 0.75f) hurt()
            if (state != State.PLAY) return
        }
        // Removal and merging wait until after the loop so the list is not changed while iterated;
        // staged mobs act from the next frame.
        mobs.removeAll { it.dead }
        mobs.addAll(newMobs)
        newMobs.clear()
    }

    /**
     * Alternates a 0.8 s wait with a 0.9 s dash at 3.4 toward where the player stood when the dash
     * began. Each landing fires a ring of 10 shots, or 14 below half health, rotated 0.3 rad
     * further each time, and every third landing adds two small slimes.
     */
    private fun slimeKing(m: Mob, dx: Float, dy: Float, d: Float, dt: Float, sp: Float) {
        if (m.state == 0) {
            if (m.stateT > 0.8f) {
                m.state = 1
                m.stateT = 0f
                m.vx = dx / d * 3.4f
                m.vy = dy / d * 3.4f
            }
        } else {
            moveMob(m, m.vx * sp, m.vy * sp, dt)
            if (m.stateT > 0.9f) {
                m.state = 0
                m.stateT = 0f
                m.count += 1
                val n = if (m.hp < m.maxHp * 0.5f) 14 else 10
                for (k in 0 until n) enemyShot(m.x, m.y, k * 2 * PI.toFloat() / n + m.count * 0.3f, 3.4f)
                shake = max(shake, 0.15f)
                if (m.count % 3 == 0) {
                    for (k in 0 until 2) newMobs.add(mob(6, m.x + (k - 0.5f), m.y + 0.6f))
                }
            }
        }
    }

    /**
     * Loops through three states: a 0.75 s wind-up, a charge at 8 toward the player until blocked
     * or 1.4 s have passed, then a three-shot fan 0.3 rad apart and a 0.8 s rest. Below 40 percent
     * health, each landing also summons a type 3 mob while fewer than three are alive.
     */
    private fun ratBoss(m: Mob, dx: Float, dy: Float, d: Float, dt: Float, sp: Float) {
        when (m.state) {
            0 -> {
                if (m.stateT > 0.75f) {
                    m.state = 1
                    m.stateT = 0f
                    m.vx = dx / d * 8f
                    m.vy = dy / d * 8f
                }
            }
            1 -> {
                val hit = moveMob(m, m.vx * sp, m.vy * sp, dt)
                if (hit != 0 || m.stateT > 1.4f) {
                    m.state = 2
                    m.stateT = 0f
                    shake = max(shake, 0.2f)
                    val a = aimAt(m)
                    for (k in -1..1) enemyShot(m.x, m.y, k * 0.3f + a, 4.5f)
                    if (m.hp < m.maxHp * 0.4f) {
                        if (mobs.count { it.type == 3 && !it.dead } < 3) newMobs.add(mob(3, m.x, m.y))
                    }
                }
            }
            else -> {
                if (m.stateT > 0.8f) {
                    m.state = 0
                    m.stateT = 0f
                }
            }
        }
    }

    /**
     * Drifts toward a point on an ellipse with half-widths 4 and 2 around the room centre,
     * re-picking the angle every 2.5 s and moving at half the remaining distance per second. The
     * attack depends on m.t modulo 9: spiral pairs every 0.13 s for the first 4 s, a five-shot
     * aimed fan every 0.6 s for the next 2 s, then a 12-shot ring each second. At m.t 13 the phase
     * is 4, so the fan is used.
     */
    private fun eyeTower(m: Mob, dt: Float, sp: Float) {
        if (m.stateT > 2.5f) {
            m.angle = rnd.nextFloat() * 6.28f
            m.stateT = 0f
        }
        val tx = cos(m.angle) * 4f + 7.5f
        val ty = sin(m.angle) * 2f + 4f
        moveMob(m, (tx - m.x) * 0.5f * sp, (ty - m.y) * 0.5f * sp, dt)
        // 9초 주기: 회전탄 → 부채꼴 조준탄 → 전방위탄
        val phase = m.t % 9f
        if (m.cd > 0f) return
        if (phase < 4f) {
            m.count += 1
            for (k in 0 until 2) enemyShot(m.x, m.y, m.count * 0.33f + k * PI.toFloat(), 3.3f)
            m.cd = 0.13f
        } else if (phase < 6f) {
            val a = aimAt(m)
            for (k in -2..2) enemyShot(m.x, m.y, k * 0.16f + a, 4.4f)
            m.cd = 0.6f
        } else {
            for (k in 0 until 12) enemyShot(m.x, m.y, k * PI.toFloat() / 6 + m.t, 3.2f)
            m.cd = 1f
        }
    }

    /**
     * Each vortex pulls every non-boss active mob between 0.15 and 2.2 tiles away toward its
     * centre at 3 tiles per second; the lower bound leaves a mob at the centre alone. A freezing
     * vortex also keeps those mobs slowed for at least 1.2 s.
     */
    private fun fieldEffects(dt: Float) {
        vortexCd -= dt
        for (v in vortexes) {
            v.life -= dt
            for (m in mobs) {
                if (m.dead || m.boss || m.spawnT > 0f) continue
                val d = hypot(v.x - m.x, v.y - m.y)
                if (d < 2.2f && d > 0.15f) {
                    moveMob(m, (v.x - m.x) / d * 3f, (v.y - m.y) / d * 3f, dt)
                    if (v.freeze) m.slowT = max(m.slowT, 1.2f)
                }
            }
        }
        vortexes.removeAll { it.life <= 0f }
        // The trail drops a flame every 0.12 s while the move stick is past 0.2, using larger
        // settings with trailBoost.
        if (p.trail) {
            trailT -= dt
            if (trailT <= 0f && hypot(moveX, moveY) > 0.2f) {
                trailT = 0.12f
                flames.add(Flame(p.x, p.y, if (p.trailBoost) 2.5f else 1.4f, if (p.trailBoost) 0.5f else 0.35f))
            }
        }
        // Flames burn overlapping mobs for 2.5 times p.damage per second, and damaging orbitals
        // hit for 4 times per second, both quietly.
        for (f in flames) {
            f.life -= dt
            for (m in mobs) {
                if (!m.dead && m.spawnT <= 0f && hypot(f.x - m.x, f.y - m.y) < f.r + m.r) {
                    damage(m, p.damage * 2.5f * dt, true)
                }
            }
        }
        flames.removeAll { it.life <= 0f }
        if (p.orbitHurt) {
            for ((ox, oy) in orbitals()) {
                for (m in mobs) {
                    if (!m.dead && m.spawnT <= 0f && hypot(ox - m.x, oy - m.y) < m.r + 0.2f) {
                        damage(m, p.damage * 4f * dt, true)
                        m.flash = 0.05f
                    }
                }
            }
        }
    }

    /**
     * Sends a homing player shot at speed 7 from the blocked shot's position toward the nearest
     * active mob, dealing p.damage. With no target, nothing is fired.
     */
    private fun reflect(e: Shot) {
        val t = mobs.filter { !it.dead && it.spawnT <= 0f }.minByOrNull { hypot(it.x - e.x, it.y - e.y) } ?: return
        val d = hypot(t.x - e.x, t.y - e.y).coerceAtLeast(0.01f)
        val b = Shot(e.x, e.y, (t.x - e.x) / d * 7f, (t.y - e.y) / d * 7f, p.damage, 0.12f, 1.5f, true)
        b.homing = true
        newShots.add(b)
    }

    /**
     * Grants every combo whose two items are both owned and that has not been granted yet. It
     * records each one in p.combos, so the combo's effect is applied only once. restore passes
     * announce false to rebuild stats without banners.
     */
    private fun checkCombos(announce: Boolean) {
        for (c in Combos.all) {
            if (c.id !in p.combos && c.a in p.items && c.b in p.items) {
                p.combos.add(c.id)
                c.apply.invoke(p)
                if (announce) {
                    show(
                        "\u2728 \uc870\ud569 \ubc1c\uacac! " + c.emoji + " " + c.name,
                        Items.get(c.a).emoji + " + " + Items.get(c.b).emoji + " \u2192 " + c.desc
                    )
                    fx.vibrate(150L)
                }
            }
        }
    }

    /**
     * discount halves prices, rounding up: 15 becomes 8, 5 becomes 3 and 3 becomes 2. Free items
     * stay free.
     */
    fun price(c: Int): Int = if (p.discount && c > 0) (c + 1) / 2 else c

    /**
     * Returns the nearest pedestal within 1.8 tiles, a wider radius than the 0.65 at which collect
     * takes an item.
     */
    fun nearPedestal(): Pedestal? {
        val nearest = room.pedestals.minByOrNull { hypot(it.x - p.x, it.y - p.y) }
        return if (nearest != null && hypot(nearest.x - p.x, nearest.y - p.y) < 1.8f) nearest else null
    }

    /**
     * Returns the combos that taking this item would complete now: not yet granted, and with the
     * other half already owned.
     */
    fun combosWith(item: Int): List<ComboDef> = Combos.all.filter {
        it.id !in p.combos && (it.a == item && it.b in p.items || it.b == item && it.a in p.items)
    }

    /**
     * Uses the same radius formula as shoot, without the crit and blade multipliers, divided by
     * the constant 0.1261. summaryLines and summary print it times 100 as a percentage.
     */
    fun shotScale(): Float {
        val grow = min(p.items.size * p.growPer, if (p.growPer > 0.03f) 1.5f else 0.5f) + 1f
        return min(p.shotSize * p.sizeMul * grow * min(p.damage * 0.12f + 0.85f, 2.6f), 0.62f) / 0.1261f
    }

    /**
     * Builds labelled lines from the lists atk, eff, body, safe, pals, luck and tool, in that
     * order. The safe, pals and luck lines are added only when non-empty, and eff shows a fixed
     * placeholder when empty.
     */
    fun summaryLines(): List<Pair<String, String>> {
        fun f1(v: Float) = "%.1f".format(v)
        val out = ArrayList<Pair<String, String>>()
        // n counts one volley: spread 1 with twin gives (2 + 1) * 2 = 6. The back shot is listed
        // separately here.
        val n = (p.spread * 2 + 1) * (if (p.twin) 2 else 1)
        val atk = ArrayList<String>()
        atk.add("\ucd1d\uc54c " + n + "\ubc1c" + (if (p.backShot) " + \ub4a4\ub85c 1\ubc1c" else ""))
        atk.add("\uacf5\uaca9\ub825 " + f1(p.damage))
        atk.add("\ucd08\ub2f9 " + f1(1f / p.fireDelay) + "\ubc88")
        atk.add("\ud06c\uae30 " + "%.0f".format(shotScale() * 100) + "%")
        atk.add("\uc0ac\uac70\ub9ac " + f1(p.range) + "\uce78")
        atk.add("\ucd1d\uc54c \uc18d\ub3c4 " + f1(p.shotSpeed))
        if (p.crit) atk.add("\uce58\uba85\ud0c0 15%(3\ubc30)")
        if (p.rage) atk.add("\ub9de\uc73c\uba74 \ubd84\ub178")
        out.add("\ud83d\udd2b \uacf5\uaca9" to atk.joinToString(" \u00b7 "))

        val eff = ArrayList<String>()
        if (p.homing) eff.add("\uc720\ub3c4")
        if (p.pierce) eff.add("\uad00\ud1b5")
        if (p.bounce > 0) eff.add("\ud295\uae40 " + p.bounce + "\ubc88")
        if (p.split) eff.add("\ubd84\uc5f4")
        if (p.explode) eff.add("\ud3ed\ubc1c" + (if (p.explodeRadius > 1.5f) "(\ud06c\uac8c)" else ""))
        if (p.poison) eff.add("\ub3c5")
        if (p.burn) eff.add("\ubd88")
        if (p.dotMul > 1f) eff.add("\ub3c5\u00b7\ubd88 " + f1(p.dotMul) + "\ubc30")
        if (p.slow) eff.add("\uc5bc\uc74c")
        if (p.chain) eff.add("\ubc88\uac1c " + p.chainCount + "\ub9c8\ub9ac")
        if (p.wiggle) eff.add("\uad6c\ubd88\uad6c\ubd88")
        if (p.boomerang) eff.add("\ubd80\uba54\ub791")
        if (p.phase) eff.add("\ubc14\uc704 \ud1b5\uacfc")
        if (p.vortex) eff.add("\uc18c\uc6a9\ub3cc\uc774" + (if (p.vortexFreeze) "(\uc5bc\ub9bc)" else ""))
        if (p.grow) eff.add("\ub0a0\uc544\uac00\uba70 \ucee4\uc9d0")
        if (p.burstEnd) eff.add("\ub05d\uc5d0\uc11c 6\uac08\ub798")
        if (p.mirror) eff.add("\uc801 \ucd1d\uc54c \uc9c0\uc6c0")
        if (p.wand) eff.add("\ub808\uc774\uc800 \ube54")
        if (p.rainbow) eff.add("\ubb34\uc9c0\uac1c(\ub79c\ub364" + (if (p.rainbow2) " 2\uac1c" else "") + ")")
        out.add("\u2728 \ucd1d\uc54c \ud6a8\uacfc" to (if (eff.isEmpty()) "\uc5c6\uc74c" else eff.joinToString(" \u00b7 ")))

        val body = ArrayList<String>()
        // hp and maxHp are shown halved, hp to one decimal and maxHp by integer division, so hp 5
        // of maxHp 6 shows 2.5 and 3.
        body.add("\uccb4\ub825 " + f1(p.hp / 2f) + " / " + p.maxHp / 2 + "\uce78")
        body.add("\uc774\ub3d9 \uc18d\ub3c4 " + f1(p.speed))
        // Body size is shown relative to radius 0.3, and only when it falls outside 95 to 105
        // percent.
        val size = p.r / 0.3f
        if (size > 1.05f) body.add("\ubab8 \ud06c\uac8c(" + "%.0f".format(100 * size) + "%)")
        else if (size < 0.95f) body.add("\ubab8 \uc791\uac8c(" + "%.0f".format(100 * size) + "%)")
        if (p.fly) body.add("\ub0a0\uc544\ub2e4\ub2d8(\ubc14\uc704 \uc704\ub85c)")
        if (p.trail) body.add("\ubd88\uaf43 \ubc1c\uc790\uad6d" + (if (p.trailBoost) "(\ud06c\uac8c)" else ""))
        out.add("\ud83d\udc31 \ubab8" to body.joinToString(" \u00b7 "))

        val safe = ArrayList<String>()
        if (p.shield) safe.add("\ubc29\ub9c8\ub2e4 \uccab \ud53c\ud574 \ub9c9\uc74c")
        if (p.lives > 0) safe.add("\uc544\ud649 \ubaa9\uc228 " + p.lives + "\ubc88" + (if (p.reviveFull) "(\uccb4\ub825 \uac00\ub4dd)" else ""))
        if (p.invulnTime > 1.05f) safe.add("\ubb34\uc801 \uc2dc\uac04 " + f1(p.invulnTime) + "\ucd08")
        if (p.slowBullets) safe.add("\uc801 \ucd1d\uc54c \ub290\ub9bc")
        if (p.vampire) safe.add("15\ub9c8\ub9ac\ub9c8\ub2e4 \ubc18 \uce78 \ud68c\ubcf5")
        if (p.orbitals > 0) {
            safe.add(
                "\ub3c4\ub294 \ubc29\ud328 " + p.orbitals + "\uac1c" +
                    (if (p.orbitHurt) "(\uc801\ub3c4 \ub54c\ub9bc)" else "") + (if (p.reflect) "(\ubc18\uc0ac)" else "")
            )
        }
        if (safe.isNotEmpty()) out.add("\ud83d\udee1\ufe0f \uc9c0\ud0a4\uae30" to safe.joinToString(" \u00b7 "))

        val pals = ArrayList<String>()
        if (p.drones > 0) pals.add("\uc950 \ub4dc\ub860 " + p.drones)
        if (p.bees > 0) pals.add("\uafc0\ubc8c " + p.bees + "\ub9c8\ub9ac")
        if (pals.isNotEmpty()) out.add("\ud83d\udc2d \uce5c\uad6c" to pals.joinToString(" \u00b7 "))

        val luck = ArrayList<String>()
        if (p.lucky) luck.add("\ub3d9\uc804 2\ubc30\u00b7\ub4dc\ub86d \uc99d\uac00")
        if (p.magnet) luck.add("\uc790\uc11d")
        if (p.discount) luck.add("\uc0c1\uc810 \ubc18\uac12")
        if (p.roomGift) luck.add("\ubc29 \uae68\uba74 \uc120\ubb3c \uaf2d")
        if (p.crown) luck.add("\uc548 \ub9de\uace0 \uae68\uba74 \ubcf4\ub108\uc2a4")
        if (luck.isNotEmpty()) out.add("\ud83c\udf40 \ud589\uc6b4" to luck.joinToString(" \u00b7 "))

        val tool = ArrayList<String>()
        tool.add("\ud83d\udca3 \ud3ed\ud0c4 " + p.bombs + "\uac1c" + (if (p.bigBomb) "(\ud06c\uac8c)" else ""))
        if (p.active >= 0) {
            val a = Items.get(p.active)
            tool.add(a.emoji + " " + a.name + " (\ucda9\uc804 " + p.charge + "/" + a.charge + ")")
        }
        if (p.zombie) tool.add("\uc880\ube44 \ud3b8 25%")
        out.add("\ud83e\uddf0 \ub3c4\uad6c" to tool.joinToString(" \u00b7 "))
        return out
    }

    /**
     * Builds a one-line summary. Unlike summaryLines, its shot count includes the back shot, so
     * spread 0 with backShot gives 2.
     */
    fun summary(): String {
        val n = (p.spread * 2 + 1) * (if (p.twin) 2 else 1) + (if (p.backShot) 1 else 0)
        val tags = ArrayList<String>()
        tags.add("\ucd1d\uc54c " + n + "\ubc1c")
        tags.add("\uacf5\uaca9\ub825 " + "%.1f".format(p.damage))
        tags.add("\ucd08\ub2f9 " + "%.1f".format(1f / p.fireDelay) + "\ubc88")
        tags.add("\uc774\ub3d9 " + "%.1f".format(p.speed))
        if (p.fly) tags.add("\ub0a0\uc544\ub2e4\ub2d8")
        tags.add("\ud06c\uae30 " + "%.0f".format(shotScale() * 100) + "%")
        if (p.homing) tags.add("\uc720\ub3c4")
        if (p.pierce) tags.add("\uad00\ud1b5")
        if (p.bounce > 0) tags.add("\ud295\uae40 " + p.bounce + "\ubc88")
        if (p.split) tags.add("\ubd84\uc5f4")
        if (p.explode) tags.add("\ud3ed\ubc1c")
        if (p.poison) tags.add("\ub3c5")
        if (p.burn) tags.add("\ubd88")
        if (p.slow) tags.add("\uc5bc\uc74c")
        if (p.chain) tags.add("\ubc88\uac1c " + p.chainCount + "\ub9c8\ub9ac")
        if (p.wiggle) tags.add("\uad6c\ubd88\uad6c\ubd88")
        if (p.boomerang) tags.add("\ubd80\uba54\ub791")
        if (p.crit) tags.add("\uce58\uba85\ud0c0 15%")
        if (p.phase) tags.add("\ubc14\uc704 \ud1b5\uacfc")
        if (p.vortex) tags.add("\uc18c\uc6a9\ub3cc\uc774")
        if (p.drones > 0) tags.add("\ub4dc\ub860 " + p.drones)
        if (p.orbitals > 0) tags.add("\ubc29\ud328 \uacf5 " + p.orbitals)
        if (p.bees > 0) tags.add("\uafc0\ubc8c " + p.bees)
        return tags.joinToString(" \u00b7 ")
    }

    /**
     * Applies one hit unless the player is invulnerable or the run is over. A ready shield takes
     * the hit instead and grants 0.6 s of invulnerability.
     */
    private fun hurt() {
        if (p.invuln > 0f || state != State.PLAY) return
        if (p.shieldReady) {
            p.shieldReady = false
            p.invuln = 0.6f
            text("\ud83d\udee1\ufe0f \ub9c9\uc558\ub2e4!", -7288071)
            fx.sound(Snd.HIT)
            return
        }
        // A hit costs 1 hp, marks the room as hurt for the crown check, starts 3 s of rage when
        // owned and grants p.invulnTime of invulnerability.
        p.hp -= 1
        hurtInRoom = true
        if (p.rage) {
            p.rageT = 3f
            text("\ud83d\udca2 \ubd84\ub178!", -44462)
        }
        p.invuln = p.invulnTime
        shake = 0.3f
        hurtFlash = 0.3f
        fx.sound(Snd.HURT)
        fx.vibrate(120L)
        // At 0 hp an extra life is spent first. It revives the player with full health when
        // reviveFull is set, or otherwise with up to 4 hp, plus 2.5 s of invulnerability. Without
        // lives the run ends.
        if (p.hp <= 0) {
            if (p.lives > 0) {
                p.lives -= 1
                p.hp = if (p.reviveFull) p.maxHp else min(4, p.maxHp)
                p.invuln = 2.5f
                show("\uc544\ud649 \ubaa9\uc228!", "\ud55c \ubc88 \uc0b4\uc544\ub0ac\uc5b4\uc694")
            } else {
                state = State.DEAD
                stateT = 0f
                puff(p.x, p.y, -22746, 30, 2.5f)
                fx.vibrate(400L)
            }
        }
    }

    /**
     * Handles loose pickups, then pedestals, then the slot machine, once per PLAY frame.
     */
    private fun collect() {
        val itp = room.pickups.iterator()
        while (itp.hasNext()) {
            val k = itp.next()
            // Magnet draws free pickups within 4 tiles toward the player by 0.048 tiles per call,
            // whatever dt is; priced goods never move.
            if (p.magnet && k.price == 0) {
                val d = hypot(p.x - k.x, p.y - k.y)
                if (d < 4f && d > 0.01f) {
                    k.x += (p.x - k.x) / d * 3f * 0.016f
                    k.y += (p.y - k.y) / d * 3f * 0.016f
                }
            }
            if (hypot(p.x - k.x, p.y - k.y) > 0.6f) continue
            // A heart touched at full health is left lying on the floor.
            if (k.kind == Pickup.HEART && p.hp >= p.maxHp) continue
            // Priced goods cost price(k.price). With too few coins, a throttled message is shown
            // and the item stays.
            if (k.price > 0) {
                val cost = price(k.price)
                if (p.coins < cost) {
                    need("\ub3d9\uc804 " + cost + "\uac1c\uac00 \ud544\uc694\ud574\uc694")
                    continue
                }
                p.coins -= cost
            }
            when (k.kind) {
                Pickup.COIN -> {
                    p.coins += if (p.lucky) 2 else 1
                    fx.sound(Snd.COIN)
                }
                Pickup.HEART -> {
                    p.hp = min(p.maxHp, p.hp + 2)
                    fx.sound(Snd.COIN)
                    text("+\u2665", -37220)
                }
                Pickup.KEY -> {
                    p.keys += 1
                    fx.sound(Snd.COIN)
                    text("+\uc5f4\uc1e0", -10929)
                }
                else -> {
                    p.bombs += 1
                    fx.sound(Snd.COIN)
                    text("+\ud83d\udca3", -1)
                }
            }
            // Removal goes through the iterator because the list is being walked, and saving
            // happens only in cleared rooms.
            itp.remove()
            if (room.cleared) autosave()
        }
        val ite = room.pedestals.iterator()
        while (ite.hasNext()) {
            val e = ite.next()
            // After an active swap, pedCd blocks every pedestal for 0.5 s.
            if (pedCd > 0f) continue
            val dist = hypot(p.x - e.x, p.y - e.y)
            // 막 내려놓은 아이템은 한 번 떨어졌다 와야 다시 주울 수 있다
            if (e.waitLeave) {
                if (dist > 1.2f) e.waitLeave = false
                continue
            }
            if (dist > 0.65f) continue
            val cost = price(e.coins)
            // These checks run before anything is charged, so a failed check costs nothing and
            // only shows a message.
            if (cost > 0 && p.coins < cost) {
                need("\ub3d9\uc804 " + cost + "\uac1c\uac00 \ud544\uc694\ud574\uc694")
                continue
            }
            // A heart price is refused unless maxHp stays above 0 afterwards; one heart needs
            // maxHp above 2, the same condition bossDown uses before offering such an item.
            if (e.hearts > 0 && p.maxHp <= e.hearts * 2) {
                need("\uccb4\ub825\uc774 \ubaa8\uc790\ub77c\uc694")
                continue
            }
            p.coins -= cost
            if (e.hearts > 0) {
                p.maxHp -= e.hearts * 2
                p.hp = min(p.hp, p.maxHp)
            }
            val def = Items.get(e.item)
            // An active item replaces the held one and starts fully charged. The previous active
            // goes onto a new pedestal with waitLeave set, staged in pendingPeds because
            // room.pedestals is still being iterated.
            if (def.active) {
                val old = p.active
                p.active = def.id
                p.charge = def.charge
                if (def.id !in p.activeSeen) p.activeSeen.add(def.id)
                if (old >= 0) {
                    pendingPeds.add(Pedestal(old, e.x, e.y).also { it.waitLeave = true })
                    pedCd = 0.5f
                }
                show(
                    def.emoji + " " + def.name,
                    "\ubc84\ud2bc\uc744 \ub20c\ub7ec \uc368\uc694 \u00b7 " + def.desc.removePrefix("[\uc0ac\uc6a9] ")
                )
            } else {
                // Passive items apply their effect at once and are recorded in p.items, which
                // restore replays.
                def.apply.invoke(p)
                p.items.add(def.id)
                val maxStack = Items.maxStack[def.id] ?: 1
                // While the owned count is below the item's maxStack (1 when unlisted), the item
                // goes back into the back half of the pool: with 10 items left, it is inserted at
                // an index from 5 to 10.
                val n = p.items.count { it == def.id }
                // 더 겹칠 수 있으면 풀 뒤쪽 절반 어딘가에 다시 넣는다
                if (n < maxStack) pool.add(pool.size / 2 + rnd.nextInt(pool.size / 2 + 1), def.id)
                show(def.emoji + " " + def.name + (if (n > 1) " \u00d7$n" else ""), def.desc)
                checkCombos(true)
            }
            fx.sound(Snd.ITEM)
            fx.vibrate(60L)
            ite.remove()
            if (room.cleared) autosave()
        }
        // Swapped-out actives join the room only after the pedestal loop has finished.
        if (pendingPeds.isNotEmpty()) {
            room.pedestals.addAll(pendingPeds)
            pendingPeds.clear()
        }
        arcade()
    }

    /**
     * The slot machine triggers when the player stands within 0.8 tiles of (slotX, slotY) in an
     * arcade room, at most once per 1.2 s. The cooldown also starts when coins are short, so the
     * message is not retried every frame.
     */
    private fun arcade() {
        if (room.type != RoomType.ARCADE || slotCd > 0f) return
        if (hypot(p.x - slotX, p.y - slotY) > 0.8f) return
        slotCd = 1.2f
        if (p.coins < 3) {
            need("\ub3d9\uc804 3\uac1c\uac00 \ud544\uc694\ud574\uc694")
            return
        }
        p.coins -= 3
        fx.sound(Snd.COIN)
        // Each play costs 3 coins, and a single roll decides the result: 40 percent no reward, 25
        // percent 5 coins, 13 a heart, 10 a key, 9 a bomb and 3 an item pedestal at (7.5, 5.5).
        // Dropped pickups go 2 tiles below the machine through spot.
        val r = rnd.nextFloat()
        slotText = when {
            r < 0.4f -> "\uaf5d!"
            r < 0.65f -> {
                p.coins += 5
                "\ub3d9\uc804 +5"
            }
            r < 0.78f -> {
                drop(Pickup.HEART, slotX, slotY + 2f)
                "\ud558\ud2b8!"
            }
            r < 0.88f -> {
                drop(Pickup.KEY, slotX, slotY + 2f)
                "\uc5f4\uc1e0!"
            }
            r < 0.97f -> {
                drop(Pickup.BOMB, slotX, slotY + 2f)
                "\ud3ed\ud0c4!"
            }
            else -> {
                nextItem()?.let { room.pedestals.add(Pedestal(it, slotX, 2.5f + slotY)) }
                fx.sound(Snd.ITEM)
                "\u2728 \uc544\uc774\ud15c!!"
            }
        }
        text("\ud83c\udfb0 " + slotText, -10929)
        autosave()
    }

    /**
     * Gives the charge the held active item needs, or 0 with none; activeReady compares p.charge
     * with it.
     */
    val activeMax: Int get() = if (p.active >= 0) Items.get(p.active).charge else 0
    val activeReady: Boolean get() = p.active >= 0 && p.charge >= activeMax

    /**
     * Uses the held active item once it is charged. A branch sets ok false when it had nothing to
     * do, and the charge is then kept; unknown ids also keep it.
     */
    fun useActive() {
        if (state != State.PLAY || paused || p.active < 0) return
        if (!activeReady) {
            need("\ubc29\uc744 " + (activeMax - p.charge) + "\uac1c \ub354 \uae68\uba74 \ucda9\uc804\ub3fc\uc694")
            return
        }
        var ok = true
        when (p.active) {
            52 -> {
                // 방의 아이템을 모두 다른 것으로 바꾼다
                if (room.pedestals.isEmpty()) {
                    need("\ubc14\uafc0 \uc544\uc774\ud15c\uc774 \uc5c6\uc5b4\uc694")
                    ok = false
                } else {
                    // Each pedestal keeps its place, coin price and heart cost but takes the next
                    // pool item, and its old item is appended to the end of the pool.
                    val list = room.pedestals.toList()
                    room.pedestals.clear()
                    for (e in list) {
                        val n = nextItem()
                        pool.add(e.item)
                        room.pedestals.add(Pedestal(n ?: e.item, e.x, e.y, e.coins, e.hearts))
                    }
                    puff(p.x, p.y, -1, 12, 1.5f)
                    text("\ud83c\udfb2 \ubc14\ub00c\uc5c8\ub2e4!", -1)
                }
            }
            // Heals 4 hp up to maxHp, and is refused at full health.
            53 -> {
                if (p.hp >= p.maxHp) {
                    need("\uccb4\ub825\uc774 \uac00\ub4dd\ud574\uc694")
                    ok = false
                } else {
                    p.hp = min(p.maxHp, p.hp + 4)
                    text("+\u2665\u2665", -37220)
                }
            }
            // Freezes mobs and enemy shots for 5 s through freezeT.
            54 -> {
                freezeT = 5f
                show("\u23f3 \uc2dc\uac04\uc774 \uba48\ucdc4\uc5b4\uc694", "5\ucd08")
            }
            // Hits every active mob once for p.damage * 5 + 12, so damage 3.5 deals 29.5 to each.
            55 -> {
                val alive = mobs.filter { !it.dead && it.spawnT <= 0f }
                if (alive.isEmpty()) {
                    need("\uc801\uc774 \uc5c6\uc5b4\uc694")
                    ok = false
                } else {
                    for (m in alive) damage(m, p.damage * 5f + 12f)
                    shake = 0.4f
                    puff(p.x, p.y, -8062, 30, 3f)
                }
            }
            56 -> {
                // 아직 안 가 본 보물방/상점을 우선으로 순간이동
                if (!room.cleared) {
                    need("\uc801\uc744 \ub2e4 \uc7a1\uace0 \uc368\uc694")
                    ok = false
                } else {
                    // Candidates exclude the current room, secret rooms and locked rooms unless a
                    // key is held. The pick prefers an unvisited treasure room or shop, then any
                    // unvisited room, then any candidate.
                    val cands = floor.rooms.values.filter {
                        it !== room && it.type != RoomType.SECRET && (!it.locked || p.keys > 0)
                    }
                    val pick = cands.filter {
                        !it.visited && (it.type == RoomType.TREASURE || it.type == RoomType.SHOP)
                    }.randomOrNull(rnd)
                        ?: cands.filter { !it.visited }.randomOrNull(rnd)
                        ?: cands.randomOrNull(rnd)
                    if (pick == null) {
                        ok = false
                    } else {
                        // A locked target costs a key, as walking through its door would, and
                        // enter with -1 places the player at the room centre.
                        if (pick.locked) {
                            p.keys -= 1
                            pick.locked = false
                        }
                        enter(pick, -1)
                        show("\ud83c\udf00 \uc21c\uac04\uc774\ub3d9!")
                    }
                }
            }
            // The last two branches give 8 coins, or 8 s of the clone, without any precondition.
            57 -> {
                p.coins += 8
                text("+\ud83e\ude998", -10929)
            }
            58 -> {
                cloneT = 8f
                show("\ud83d\udc08 \ubd84\uc2e0\uc220!", "8\ucd08 \ub3d9\uc548 \uac19\uc774 \uc3f4\uc694")
            }
            else -> ok = false
        }
        if (ok) {
            p.charge = 0
            fx.sound(Snd.ITEM)
            fx.vibrate(60L)
        }
    }

    /**
     * Drops a bomb with a 1.3 s fuse at the player's position. At most three can be ticking at
     * once; a press beyond that does nothing and keeps the bomb.
     */
    fun placeBomb() {
        if (state != State.PLAY || paused) return
        if (p.bombs <= 0) {
            need("\ud3ed\ud0c4\uc774 \uc5c6\uc5b4\uc694")
            return
        }
        if (bombs.size >= 3) return
        p.bombs -= 1
        bombs.add(Bomb(p.x, p.y, 1.3f))
    }

    /**
     * Ticks fuses and detonates expired bombs. The radius is 1.6, or 2.2 with bigBomb, and every
     * active mob whose edge is inside it takes p.damage * 3 + 10.
     */
    private fun updateBombs(dt: Float) {
        val it = bombs.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.fuse -= dt
            if (b.fuse > 0f) continue
            it.remove()
            val radius = if (p.bigBomb) 2.2f else 1.6f
            puff(b.x, b.y, -36797, 28, 3f)
            fx.sound(Snd.BOOM)
            fx.vibrate(90L)
            shake = max(shake, 0.35f)
            for (m in mobs) {
                if (!m.dead && m.spawnT <= 0f && hypot(m.x - b.x, m.y - b.y) < m.r + radius) {
                    damage(m, p.damage * 3f + 10f)
                }
            }
            // 폭발 범위의 바위를 부순다
            for (i in 0 until 15) for (j in 0 until 8) {
                // Rocks whose tile centre lies inside the radius are removed for the rest of the
                // run, since toJson saves the changed grid.
                if (room.rock[i][j] && hypot(i + 0.5f - b.x, j + 0.5f - b.y) < radius) {
                    room.rock[i][j] = false
                    puff(i + 0.5f, j + 0.5f, -6381922, 6, 1.2f)
                }
            }
            // 숨겨진 문 근처에서 터지면 문이 드러난다
            for (d in 0..3) {
                // A hidden door is revealed when its wall midpoint is within radius + 0.7 of the
                // bomb. A bomb at (7.5, 1) with radius 1.6 is 1 tile from the top door point (7.5,
                // 0), which is under 2.3, so that door opens.
                if (!room.hidden[d]) continue
                val gx = when (d) { 1 -> 15f; 3 -> 0f; else -> 7.5f }
                val gy = when (d) { 0 -> 0f; 2 -> 8f; else -> 4f }
                if (hypot(gx - b.x, gy - b.y) < 0.7f + radius) {
                    room.hidden[d] = false
                    show("\ud83d\udd73\ufe0f \ube44\ubc00\ubc29 \ubc1c\uacac!", "\ubb38\uc774 \uc5f4\ub838\uc5b4\uc694")
                    fx.sound(Snd.CLEAR)
                    autosave()
                }
            }
        }
    }

    /**
     * Allies are merged both before and after the walk, so allies raised by kills during the walk
     * join at its end. Each ally moves at 3 tiles per second toward the nearest active mob, or
     * toward the player when none remain, and damages a touched mob by 3 times p.damage per
     * second.
     */
    private fun updateAllies(dt: Float) {
        allies.addAll(newAllies)
        newAllies.clear()
        val it = allies.iterator()
        while (it.hasNext()) {
            val a = it.next()
            a.life -= dt
            if (a.life <= 0f) {
                puff(a.x, a.y, -6501275, 6, 1f)
                it.remove()
                continue
            }
            val t = mobs.filter { !it.dead && it.spawnT <= 0f }.minByOrNull { hypot(it.x - a.x, it.y - a.y) }
            val (tx, ty) = t?.let { it.x to it.y } ?: (p.x to p.y)
            val d = hypot(tx - a.x, ty - a.y)
            if (d > 0.3f) {
                a.x += (tx - a.x) / d * 3f * dt
                a.y += (ty - a.y) / d * 3f * dt
            }
            if (t != null && d < t.r + 0.3f) damage(t, p.damage * 3f * dt, true)
        }
        allies.addAll(newAllies)
        newAllies.clear()
    }

    /**
     * Shows at most one need message per 1.5 s; later messages in that window are dropped, not
     * queued.
     */
    private fun need(msg: String) {
        if (needT > 0f) return
        needT = 1.5f
        text(msg, -1)
    }

    /**
     * Text starts 0.6 tiles above the player and lives 1.2 s, while effects lifts it 0.8 tiles per
     * second.
     */
    private fun text(s: String, color: Int) {
        texts.add(FloatText(s, p.x, p.y - 0.6f, 1.2f, color))
    }

    /**
     * Boss rooms are cleared only by bossDown. A room counts as clear only when no mob is alive
     * and none is staged, so pending slime splits keep it open.
     */
    private fun checkClear() {
        if (room.cleared || room.type == RoomType.BOSS) return
        if (mobs.any { !it.dead } || newMobs.isNotEmpty()) return
        room.cleared = true
        fx.sound(Snd.CLEAR)
        // A normal clear adds one charge to the active item, up to its maximum.
        if (p.active >= 0 && p.charge < activeMax) p.charge += 1
        // 맞지 않고 깨면 동전과 공격력 보너스
        if (p.crown && !hurtInRoom) {
            // Crown pays three coins at x 6.5, 7.5 and 8.5 and adds 0.1 to p.dmg for the rest of
            // the run; toJson saves dmg, so the bonus survives a reload.
            for (k in 0 until 3) drop(Pickup.COIN, k + 6.5f, 5f)
            p.dmg += 0.1f
            text("\ud83d\udc51 \uc644\ubcbd! \uacf5\uaca9\ub825 +0.1", -10929)
        }
        // The reward chance is 100 percent with roomGift, otherwise 55 with lucky or 35. A reward
        // is 45 percent coin, 20 heart, 17 key and 18 bomb, dropped at the room centre.
        val luck = if (p.roomGift) 1f else if (p.lucky) 0.55f else 0.35f
        if (rnd.nextFloat() < luck) {
            val r = rnd.nextFloat()
            val kind = if (r < 0.45f) Pickup.COIN else if (r < 0.65f) Pickup.HEART else if (r < 0.82f) Pickup.KEY else Pickup.BOMB
            drop(kind, 7.5f, 4f)
        }
        autosave()
    }

    /**
     * A trapdoor at (7.5, 2) reached within 0.45 tiles either wins the run on the last floor or
     * generates the next floor. A door exit needs the player more than 0.05 past a wall, which
     * solid allows only through an open door gap.
     */
    private fun checkExit() {
        if (room.trapdoor && hypot(p.x - 7.5f, p.y - 2f) < 0.45f) {
            if (floorNum >= maxFloor) {
                state = State.WIN
                stateT = 0f
                fx.sound(Snd.WIN)
                fx.vibrate(300L)
            } else {
                newFloor(floorNum + 1)
            }
            return
        }
        val d = when {
            p.y < -0.05f -> 0
            p.x > 15.05f -> 1
            p.y > 8.05f -> 2
            p.x < -0.05f -> 3
            else -> return
        }
        val n = floor.neighbor(room, d) ?: return
        // A locked neighbour consumes one key on the way in and then stays unlocked.
        if (n.locked) {
            if (p.keys <= 0) return
            p.keys -= 1
            n.locked = false
        }
        enter(n, d)
    }

    /**
     * Returns a packed colour int per mob type for particles. Types 5 and 6 share one, and any
     * other type gets the last value.
     */
    fun mobColor(type: Int): Int = when (type) {
        0 -> -6381922
        1 -> -8497214
        2 -> -1092784
        3 -> -7508381
        4 -> -8875876
        5, 6 -> -10044566
        7 -> -2033670
        20 -> -12345273
        21 -> -9614271
        else -> -5552196
    }

    /**
     * Spawns n particles at the point in random directions, with speeds from 0.5 to 1.5 times
     * power and other random per-particle values drawn from fixed ranges.
     */
    private fun puff(x: Float, y: Float, color: Int, n: Int, power: Float) {
        repeat(n) {
            val a = rnd.nextFloat() * 6.28f
            val s = (rnd.nextFloat() + 0.5f) * power
            parts.add(Particle(x, y, cos(a) * s, sin(a) * s, rnd.nextFloat() * 0.4f + 0.3f, color, rnd.nextFloat() * 0.06f + 0.05f))
        }
    }

    /**
     * Ages particles, floating texts and bolts, removing each one when its life runs out. It runs
     * every unpaused frame, including after the run has ended.
     */
    private fun effects(dt: Float) {
        val it = parts.iterator()
        while (it.hasNext()) {
            val q = it.next()
            q.x += q.vx * dt
            q.y += q.vy * dt
            q.life -= dt
            if (q.life <= 0f) it.remove()
        }
        val t = texts.iterator()
        while (t.hasNext()) {
            val q = t.next()
            q.y -= 0.8f * dt
            q.life -= dt
            if (q.life <= 0f) t.remove()
        }
        val b = bolts.iterator()
        while (b.hasNext()) {
            val q = b.next()
            q.life -= dt
            if (q.life <= 0f) b.remove()
        }
    }

    /**
     * Serialises the run. Rooms are keyed by gx * 32 + gy, which restore splits back with division
     * and remainder by 32, so gx 3, gy 5 gives 101. itemCount records how many items existed, so a
     * later restore can add newer items to the pool.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("v", 1)
            .put("itemCount", Items.all.size)
            .put("floor", floorNum)
            .put("time", time)
            .put("kills", kills)
            .put("room", room.gx * 32 + room.gy)
            .put("start", floor.start.gx * 32 + floor.start.gy)
            .put("pool", JSONArray(pool))
            .put("bossOrder", JSONArray(bossOrder))
            .put("px", p.x)
            .put("py", p.y)
        val pl = JSONObject()
            .put("maxHp", p.maxHp).put("hp", p.hp).put("coins", p.coins).put("keys", p.keys)
            .put("dmg", p.dmg).put("dmgMul", p.dmgMul).put("fireDelay", p.fireDelay)
            .put("shotSpeed", p.shotSpeed).put("range", p.range).put("speed", p.speed)
            .put("shotSize", p.shotSize).put("homing", p.homing).put("pierce", p.pierce)
            .put("bounce", p.bounce).put("split", p.split).put("explode", p.explode)
            .put("poison", p.poison).put("slow", p.slow).put("chain", p.chain)
            .put("wiggle", p.wiggle).put("boomerang", p.boomerang).put("backShot", p.backShot)
            .put("spread", p.spread).put("twin", p.twin).put("drones", p.drones)
            .put("orbitals", p.orbitals).put("lucky", p.lucky).put("magnet", p.magnet)
            .put("lives", p.lives).put("invulnTime", p.invulnTime).put("slowBullets", p.slowBullets)
            .put("items", JSONArray(p.items)).put("combos", JSONArray(p.combos))
            .put("active", p.active).put("charge", p.charge).put("bombs", p.bombs)
            .put("activeSeen", JSONArray(p.activeSeen))
        o.put("player", pl)
        val rooms = JSONArray()
        for (r in floor.rooms.values) {
            // 바위는 행 순서로 '0'/'1' 문자열
            val rock = StringBuilder()
            // The grid is written as 120 characters, with tile (i, j) at index j * 15 + i; restore
            // reads it back with the same formula.
            for (j in 0 until 8) for (i in 0 until 15) rock.append(if (r.rock[i][j]) '1' else '0')
            val ro = JSONObject()
                .put("gx", r.gx).put("gy", r.gy).put("type", r.type.name)
                .put("rock", rock.toString())
                .put("doors", JSONArray(r.doors.toList()))
                .put("cleared", r.cleared).put("visited", r.visited).put("locked", r.locked)
                .put("dist", r.dist).put("stocked", r.stocked).put("trapdoor", r.trapdoor)
                .put("mobItem", r.mobItem)
                .put("hidden", JSONArray(r.hidden.toList()))
            ro.put("pickups", JSONArray().apply {
                r.pickups.forEach {
                    put(JSONObject().put("k", it.kind).put("x", it.x).put("y", it.y).put("price", it.price))
                }
            })
            ro.put("pedestals", JSONArray().apply {
                r.pedestals.forEach {
                    put(JSONObject().put("item", it.item).put("x", it.x).put("y", it.y).put("coins", it.coins).put("hearts", it.hearts))
                }
            })
            rooms.put(ro)
        }
        o.put("rooms", rooms)
        return o
    }

    /**
     * Stats are not read back from the saved fields, except dmg, which also holds the crown bonus.
     * Each saved item's effect is re-applied and the combo check runs again without banners. Only
     * dmg and the counters below are read directly. Item ids outside 0 until Items.all.size are
     * dropped.
     */
    private fun restore(o: JSONObject) {
        // The order of steps matters. Pool and boss order are read first, then items are replayed
        // onto the fresh player so their effects rebuild the stats, then combos are granted, and
        // finally the saved counters overwrite whatever the items set.
        floorNum = o.getInt("floor")
        time = o.optDouble("time", 0.0).toFloat()
        kills = o.optInt("kills")
        pool.clear()
        val poolArr = o.getJSONArray("pool")
        for (i in 0 until poolArr.length()) pool.add(poolArr.getInt(i))
        bossOrder.clear()
        val bossArr = o.getJSONArray("bossOrder")
        for (i in 0 until bossArr.length()) bossOrder.add(bossArr.getInt(i))
        val pl = o.getJSONObject("player")
        // 아이템 효과를 다시 적용해 능력치를 되살린다
        val ids = ArrayList<Int>()
        val itemArr = pl.getJSONArray("items")
        for (k in 0 until itemArr.length()) ids.add(itemArr.getInt(k))
        for (id in ids) {
            if (id in 0 until Items.all.size) {
                Items.get(id).apply.invoke(p)
                p.items.add(id)
            }
        }
        checkCombos(false)
        // dmg is read only after items and combos have been replayed; reading it earlier would let
        // their effects add onto the saved value.
        p.dmg = pl.optDouble("dmg", p.dmg.toDouble()).toFloat()
        // maxHp and hp come straight from the save, replacing what the item effects produced.
        p.maxHp = pl.getInt("maxHp")
        p.hp = pl.getInt("hp")
        p.coins = pl.getInt("coins")
        p.keys = pl.getInt("keys")
        p.lives = pl.optInt("lives", p.lives)
        p.active = pl.optInt("active", -1)
        p.charge = pl.optInt("charge", 0)
        p.bombs = pl.optInt("bombs", 1)
        pl.optJSONArray("activeSeen")?.let { a ->
            for (k in 0 until a.length()) p.activeSeen.add(a.getInt(k))
        }
        val list = ArrayList<Room>()
        val ra = o.getJSONArray("rooms")
        for (k in 0 until ra.length()) {
            val ro = ra.getJSONObject(k)
            val r = Room(ro.getInt("gx"), ro.getInt("gy"))
            r.type = RoomType.valueOf(ro.getString("type"))
            val rock = ro.getString("rock")
            // Tile (i, j) is read from index j * 15 + i, matching toJson.
            for (j in 0 until 8) for (i in 0 until 15) r.rock[i][j] = rock[j * 15 + i] == '1'
            val doors = ro.getJSONArray("doors")
            for (d in 0..3) r.doors[d] = doors.getBoolean(d)
            r.cleared = ro.getBoolean("cleared")
            r.visited = ro.getBoolean("visited")
            r.locked = ro.getBoolean("locked")
            r.dist = ro.optInt("dist")
            r.stocked = ro.getBoolean("stocked")
            r.trapdoor = ro.getBoolean("trapdoor")
            r.mobItem = ro.optBoolean("mobItem")
            ro.optJSONArray("hidden")?.let { h ->
                for (d in 0..3) r.hidden[d] = h.getBoolean(d)
            }
            val pk = ro.getJSONArray("pickups")
            for (i in 0 until pk.length()) {
                val q = pk.getJSONObject(i)
                r.pickups.add(Pickup(q.getInt("k"), q.getDouble("x").toFloat(), q.getDouble("y").toFloat(), q.getInt("price")))
            }
            val pd = ro.getJSONArray("pedestals")
            for (i in 0 until pd.length()) {
                val q = pd.getJSONObject(i)
                r.pedestals.add(
                    Pedestal(q.getInt("item"), q.getDouble("x").toFloat(), q.getDouble("y").toFloat(), q.getInt("coins"), q.getInt("hearts"))
                )
            }
            list.add(r)
        }
        // The floor is rebuilt from the saved rooms with no random source and is passed the saved
        // start key.
        floor = Floor(floorNum, null).also { it.restore(list, o.getInt("start")) }
        // 저장 뒤에 새로 생긴 아이템은 풀에 섞어 넣는다
        val oldCount = o.optInt("itemCount", 30)
        // Items whose id is at or above the saved itemCount, and that are neither pooled nor
        // owned, are shuffled onto the end of the pool. Saves without a count are treated as
        // holding 30.
        pool.addAll(
            Items.all.map { it.id }
                .filter { it >= oldCount && it !in pool && it !in p.items }
                .shuffled(rnd)
        )
        // The saved position is kept because enter is called with keepPos true. A room key that
        // matches no room falls back to the start room.
        p.x = o.getDouble("px").toFloat()
        p.y = o.getDouble("py").toFloat()
        val key = o.getInt("room")
        enter(floor.at(key / 32, key % 32) ?: floor.start, -1, true)
        show("\uc774\uc5b4\uc11c \ud574\uc694", FLOOR_NAMES.getOrElse(floorNum) { "지하 ${floorNum}층" })
    }

    companion object {
        /**
         * AIM_DEAD is the minimum aim length for firing. END_DELAY is the number of seconds after
         * death or victory before finished turns true.
         */
        const val AIM_DEAD = 0.25f
        const val END_DELAY = 2.5f

        /**
         * Keyed by the mob type numbers used in mob; spawnBoss reads it for the boss banner.
         */
        val MOB_NAMES: Map<Int, String> = mapOf(
            0 to "\uba3c\uc9c0 \ubb49\uce58",
            1 to "\ubc15\uc950",
            2 to "\ubb3c\ucd1d \ubc84\uc12f",
            3 to "\ub3cc\uc9c4 \uc950",
            4 to "\uac00\uc2dc \uad6c\uc2ac",
            5 to "\uc2ac\ub77c\uc784",
            6 to "\uaf2c\ub9c8 \uc2ac\ub77c\uc784",
            7 to "\uc720\ub839",
            20 to "\uc2ac\ub77c\uc784 \uc655",
            21 to "\uc950 \ub300\uc7a5",
            22 to "\ub208\uc54c \ud0d1"
        )

        /**
         * Indexed directly by floor number, so entry 0 is unused. Floors past the end of the array
         * fall back to the generated name in newFloor and restore.
         */
        val FLOOR_NAMES: Array<String> = arrayOf(
            "",
            "\uc9c0\ud558 1\uce35 \u00b7 \uba3c\uc9c0 \ucc3d\uace0",
            "\uc9c0\ud558 2\uce35 \u00b7 \ud478\ub978 \ub3d9\uad74",
            "\uc9c0\ud558 3\uce35 \u00b7 \ubd89\uc740 \uc2ec\uc5f0"
        )
    }
}
