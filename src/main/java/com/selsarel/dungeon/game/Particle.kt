package com.selsarel.dungeon.game

/**
 * max keeps the starting life, so life / max fades from 1 toward 0.
 */
class Particle(var x:Float, var y:Float, val vx:Float, val vy:Float, var life:Float, val color:Int, val size:Float){
    val max = life
}
