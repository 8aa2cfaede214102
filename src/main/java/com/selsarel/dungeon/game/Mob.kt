/*
 * Holds one enemy's mutable position, velocity, health, timers and status effects.
 */
package com.selsarel.dungeon.game

class Mob(val type:Int, var x:Float, var y:Float, hp:Float, val r:Float, val fly:Boolean){
    /**
     * maxHp keeps the constructor hp while hp drops.
     */
    var hp = hp; val maxHp = hp
    var angle = 0f
    var cd = 1.5f
    var state = 0
    var stateT = 0f
    var count = 0
    var t = 0f
    var vx = 0f
    var vy = 0f
    var dead = false
    var flash = 0f
    var spawnT = 0.7f
    // status effects
    var slowT = 0f
    var burnT = 0f; var burnDmg = 0f
    var poisonT = 0f; var poisonDmg = 0f

    /**
     * Types 20 and up count as bosses.
     */
    val boss get() = type >= 20
}
