/*
 * Builds a dungeon floor as a map of rooms keyed by gx*32+gy, either generated from a Random or
 * rebuilt through restore. Generation grows a tree of rooms out from a central start room, then
 * ranks dead ends by BFS distance to place the boss, treasure, shop and arcade rooms. It then adds
 * a secret room in an empty cell beside several rooms. A final pass sets door and hidden-door
 * flags from adjacency and scatters rock patterns in normal rooms.
 */
package com.selsarel.dungeon.game

import kotlin.random.Random

/** Generated floor: a grid of rooms keyed by (gx*32 + gy). */
class Floor(val num: Int, rnd: Random?) {
    val rooms = HashMap<Int, Room>()
    /**
     * Set only by generate or restore; with a null Random it stays uninitialized until restore
     * runs, and reading it earlier throws.
     */
    lateinit var start: Room
        private set

    init {
        if (rnd != null) {
            var tries = 0
            // generate writes into the shared rooms map, so each failed attempt is cleared before
            // the retry; after 501 failures the loop stops without clearing.
            while (!generate(rnd)) {
                tries++
                if (tries > 500) break
                rooms.clear()
            }
        }
    }

    fun at(x: Int, y: Int): Room? = rooms[x * 32 + y]
    fun neighbor(r: Room, d: Int): Room? = at(r.gx + DX[d], r.gy + DY[d])

    /** Rebuild the floor from the given rooms. */
    fun restore(list: List<Room>, startKey: Int) {
        rooms.clear()
        list.forEach { rooms[it.gx * 32 + it.gy] = it }
        // Falls back to the first listed room if startKey is absent; an empty list makes first()
        // throw.
        start = rooms[startKey] ?: list.first()
    }

    // ---------- generation ----------
    private fun generate(rnd: Random): Boolean {
        // For example, floor 3 needs 13 rooms on an 11x11 grid whose centre cell (5,5) holds the
        // start.
        val target = 7 + num * 2
        val grid = 11
        val c = 5
        val s = Room(c, c).apply { type = RoomType.START; cleared = true; visited = true }
        rooms[s.gx * 32 + s.gy] = s
        start = s

        // Random growth: pick a random existing room, expand to a random direction,
        // only add a cell that touches at most one existing room (keeps it branchy).
        val ordered = arrayListOf(s)
        var safety = 0
        while (rooms.size < target && safety++ < 3000) {
            val base = ordered[rnd.nextInt(ordered.size)]
            val d = rnd.nextInt(4)
            val nx = base.gx + DX[d]
            val ny = base.gy + DY[d]
            if (nx !in 0 until grid || ny !in 0 until grid) continue
            if (at(nx, ny) != null) continue
            // The candidate always touches base, so conn <= 1 admits only cells with no other
            // neighbour; each room joins exactly one parent, the layout stays a tree, and BFS
            // distances equal path lengths.
            val conn = (0..3).count { at(nx + DX[it], ny + DY[it]) != null }
            if (conn <= 1) {
                val n = Room(nx, ny)
                rooms[nx * 32 + ny] = n
                ordered.add(n)
            }
        }

        // Returns false when 3000 attempts did not reach the target, so the constructor retries.
        if (rooms.size < target) return false

        // BFS from spawn for distances
        val q = ArrayDeque<Room>()
        q.add(s)
        val seen = hashSetOf(s)
        while (q.isNotEmpty()) {
            val r = q.removeFirst()
            for (d in 0..3) {
                val n = neighbor(r, d)
                if (n != null && seen.add(n)) {
                    n.dist = r.dist + 1
                    q.add(n)
                }
            }
        }
        // Dead ends are rooms with exactly one neighbour, sorted farthest first, so the boss gets
        // the longest path from the start.
        val ends = rooms.values.filter { it !== s && (0..3).count { d -> neighbor(it, d) != null } == 1 }
            .sortedByDescending { it.dist }
        if (ends.size < 3) return false
        ends[0].type = RoomType.BOSS
        ends[1].type = RoomType.TREASURE
        ends[2].type = RoomType.SHOP
        if (num >= 2) ends[1].locked = true
        if (ends.size >= 4) ends[3].type = RoomType.ARCADE

        // secret room: the empty cell with the most neighbouring rooms, not next to the boss or start
        var bestK = -1; var bestN = 0
        for (x in 0 until grid) for (y in 0 until grid) {
            if (at(x, y) != null) continue
            val nb = (0..3).mapNotNull { at(x + DX[it], y + DY[it]) }
            if (nb.isEmpty()) continue
            if (nb.any { it.type == RoomType.BOSS || it.type == RoomType.START }) continue
            // Neighbour count dominates and the random 0..9 only breaks ties: two neighbours score
            // 20..29, which always beats any single-neighbour cell at 10..19.
            val sc = nb.size * 10 + rnd.nextInt(10)
            if (sc > bestN) { bestN = sc; bestK = x * 32 + y }
        }
        if (bestK >= 0) {
            val sr = Room(bestK / 32, bestK % 32).apply { type = RoomType.SECRET }
            rooms[bestK] = sr
        }

        // finalize each room
        for (r in rooms.values) {
            // Doors follow adjacency, including doors into the secret room, which the next pass
            // marks hidden on the neighbouring room's side only.
            for (d in 0..3) r.doors[d] = neighbor(r, d) != null
            if (r.type == RoomType.NORMAL) makeRocks(r, rnd)
            if (r.type == RoomType.TREASURE || r.type == RoomType.SHOP ||
                r.type == RoomType.ARCADE || r.type == RoomType.SECRET) r.cleared = true
        }
        // hidden doors into the secret room
        for (r in rooms.values) for (d in 0..3) neighbor(r, d)?.let { if (it.type == RoomType.SECRET) r.hidden[d] = true }
        return true
    }

    /**
     * Keeps the middle column i == 7 and the rows j == 3 and 4 free of rocks.
     */
    private fun corridor(i: Int, j: Int): Boolean = j == 3 || j == 4 || i == 7

    private fun putRock(r: Room, i: Int, j: Int) {
        // Out-of-range and corridor cells are ignored, so the patterns below can name them freely.
        if (i in 0 until 15 && j in 0 until 8 && !corridor(i, j)) r.rock[i][j] = true
    }

    private fun makeRocks(r: Room, rnd: Random) {
        when (rnd.nextInt(6)) {
            0 -> return
            1 -> listOf(2 to 1, 3 to 1, 11 to 1, 12 to 1, 2 to 6, 3 to 6, 11 to 6, 12 to 6)
                    .forEach { (i, j) -> putRock(r, i, j) }
            // Places 8..15 random rocks; repeats and corridor hits leave fewer.
            2 -> repeat(8 + rnd.nextInt(8)) { putRock(r, 1 + rnd.nextInt(13), rnd.nextInt(8)) }
            3 -> for (i in 3 until 12) { putRock(r, i, 1); putRock(r, i, 6) }
            4 -> for (i in 4 until 11) for (j in 1 until 7)
                    if (i == 4 || i == 10 || j == 1 || j == 6) putRock(r, i, j)
            else -> for (i in 1 until 14) for (j in 0 until 8)
                    if (i % 3 == 1 && j % 2 == 0 && rnd.nextFloat() < .75f) putRock(r, i, j)
        }
    }
}
