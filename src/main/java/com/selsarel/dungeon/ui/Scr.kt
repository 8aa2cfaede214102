package com.selsarel.dungeon.ui

/** The screens App shows; go(Scr) switches between them. */
sealed class Scr {
    object Title : Scr()
    /** The slot picker: newGame starts a run, otherwise a saved one is loaded. */
    class Slots(val newGame: Boolean) : Scr()
    object Book : Scr()
    /** A run in slot; load resumes the slot's saved JSON. */
    class Play(val slot: Int, val load: Boolean) : Scr()
    /** The end of a run, with its figures and newFound, the codex items it found first. */
    class Result(
        val slot: Int, val win: Boolean, val floor: Int, val time: Float, val kills: Int,
        val items: List<Int>, val newFound: Int, val combos: List<Int>,
    ) : Scr()
}
