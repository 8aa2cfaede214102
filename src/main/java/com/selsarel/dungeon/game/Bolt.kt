package com.selsarel.dungeon.game

/**
 * A chain-lightning line between two mobs, shown while life lasts.
 */
class Bolt(val x1:Float, val y1:Float, val x2:Float, val y2:Float, var life:Float)
