/*
 * Keeps run statistics, discovered item and combo ids, and up to three saved runs in one private
 * SharedPreferences file. init must come first; later calls keep the first instance. Ids are
 * stored as string sets and read back with non-integer entries skipped. Each slot holds run JSON
 * plus a separate metadata string for the slot picker.
 */
package com.selsarel.dungeon

import android.content.Context
import android.content.SharedPreferences

/** Постоянное хранилище: рекорды, найденные предметы и 3 слота сохранённых забегов. */
object Save {
    private lateinit var p: SharedPreferences
    const val SLOTS = 3
    fun init(ctx: Context) { if (!::p.isInitialized) p = ctx.applicationContext.getSharedPreferences("dungeon", Context.MODE_PRIVATE) }

    val runs get() = p.getInt("runs", 0)
    val wins get() = p.getInt("wins", 0)
    val bestFloor get() = p.getInt("best_floor", 0)
    val bestTime get() = p.getFloat("best_time", 0f)
    fun found(): Set<Int> =
        p.getStringSet("found", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()

    /** Найденные комбо. */
    fun foundCombos(): Set<Int> =
        p.getStringSet("found_combos", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()

    /** Записать итог забега. Возвращает число НОВЫХ предметов, впервые найденных. */
    fun finish(floor: Int, win: Boolean, time: Float, items: List<Int>, combos: List<Int> = emptyList()): Int {
        // all is a set union, so duplicates count once. For example, before {1,2} and items [2,3]
        // give all {1,2,3}, and the method returns 1.
        val before = found(); val all = before + items
        val e = p.edit().putInt("runs", runs + 1).putStringSet("found", all.map { it.toString() }.toSet())
            .putStringSet("found_combos", (foundCombos() + combos).map { it.toString() }.toSet())
        if (win) { e.putInt("wins", wins + 1)
            // A best time of 0 means no win has been recorded yet, so the first win always sets
            // it.
            if (bestTime == 0f || time < bestTime) e.putFloat("best_time", time) }
        if (floor > bestFloor) e.putInt("best_floor", floor)
        e.apply()
        return (all - before).size
    }

    // ====== сохранение ПРОГРЕССА забега (3 слота) ======
    /** Метаданные слота для экрана выбора. */
    class SlotInfo(val slot: Int, val floor: Int, val items: List<Int>, val time: Float, val savedAt: Long, val hp: Int, val maxHp: Int)

    fun saveRun(slot: Int, json: String, info: SlotInfo) {
        /**
         * Metadata is floor|items|time|savedAt|hp|maxHp, with items joined by commas.
         */
        p.edit().putString("run_$slot", json)
            .putString("meta_$slot", "${info.floor}|${info.items.joinToString(",")}|${info.time}|${info.savedAt}|${info.hp}|${info.maxHp}")
            .apply()
    }
    fun loadRun(slot: Int): String? = p.getString("run_$slot", null)
    fun info(slot: Int): SlotInfo? {
        // A slot counts as empty only when its run JSON is missing.
        if (loadRun(slot) == null) return null
        // Run JSON without metadata still shows as a slot, using floor 1 and zero values.
        val m = p.getString("meta_$slot", null) ?: return SlotInfo(slot, 1, emptyList(), 0f, 0L, 0, 0)
        return try {
            val s = m.split("|")
            // hp and maxHp are optional and default to 0. Any other parse failure falls back to
            // the same defaults.
            SlotInfo(slot, s[0].toInt(), s[1].split(",").mapNotNull { it.toIntOrNull() },
                s[2].toFloat(), s[3].toLong(), s.getOrNull(4)?.toIntOrNull() ?: 0, s.getOrNull(5)?.toIntOrNull() ?: 0)
        } catch (e: Exception) { SlotInfo(slot, 1, emptyList(), 0f, 0L, 0, 0) }
    }
    fun clearRun(slot: Int) { p.edit().remove("run_$slot").remove("meta_$slot").apply() }
    /**
     * True if any of slots 0 to 2 holds run JSON.
     */
    fun anySaved(): Boolean = (0 until SLOTS).any { loadRun(it) != null }
}
