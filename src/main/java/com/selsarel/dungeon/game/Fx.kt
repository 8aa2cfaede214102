package com.selsarel.dungeon.game

/** Platform side effects: sound and vibration. */
interface Fx {
    fun sound(s: Snd)
    /**
     * Duration is in milliseconds.
     */
    fun vibrate(ms: Long)
}
