package com.selsarel.dungeon.game

/**
 * A bullet, the player's (mine) or an enemy's. maxLife keeps the starting life; hit holds the mobs
 * a piercing or returning shot has already struck in this pass.
 */
class Shot(var x:Float, var y:Float, var vx:Float, var vy:Float, val dmg:Float, var r:Float, var life:Float, val mine:Boolean){
    val maxLife = life
    var t = 0f
    var dead = false
    val hit = HashSet<Mob>()
    var returning = false
    var bounce = 0
    var homing = false; var pierce = false; var split = false; var explode = false
    var poison = false; var slow = false; var chain = false; var wiggle = false
    var boomerang = false; var burn = false; var crit = false; var phase = false
    var splitExplode = false; var grow = false; var burstEnd = false; var laser = false
    var bee = false
}
