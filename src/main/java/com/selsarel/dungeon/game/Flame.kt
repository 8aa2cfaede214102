/*
 * A flame at a fixed spot whose life can change, while max keeps its starting life.
 */
package com.selsarel.dungeon.game

class Flame(val x: Float, val y: Float, var life: Float, val r: Float) {
    val max = life
}
