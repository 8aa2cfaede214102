package com.selsarel.dungeon.game

/**
 * The position is fixed; max keeps the starting life. freeze also slows the mobs it pulls.
 */
class Vortex(val x:Float, val y:Float, var life:Float, val freeze:Boolean){
    val max = life
}
