package com.selsarel.dungeon.game

/**
 * Grid steps for directions 0 up, 1 right, 2 down, 3 left; (d + 2) % 4 is the opposite side.
 */
val DX = intArrayOf(0, 1, 0, -1)
val DY = intArrayOf(-1, 0, 1, 0)
