package com.selsarel.dungeon.game

class Flame(x: Float, y: Float, life: Float, r: Float) {
    /**
     * max keeps the starting life, so life / max falls from 1 toward 0.
     */
    val x = x; val y = y; var life = life; val r = r; val max = life
}
