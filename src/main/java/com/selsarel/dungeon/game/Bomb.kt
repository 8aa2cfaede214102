/*
 * Holds a bomb's fixed position and its remaining fuse, which can change.
 */
package com.selsarel.dungeon.game

class Bomb(val x: Float, val y: Float, var fuse: Float)
