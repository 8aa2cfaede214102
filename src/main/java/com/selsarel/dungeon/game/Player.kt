/*
 * Holds the player's stats, item flags, position and timers in one mutable object, and derives the
 * damage value from base damage, a multiplier and a rage bonus.
 */
package com.selsarel.dungeon.game

class Player{
    var maxHp=6; var hp=6; var keys=1; var coins=0
    var dmg=1f; var dmgMul=1f; var fireDelay=0.38f; var shotSpeed=9f
    var range=6.5f; var speed=6.2f; var shotSize=0.13f
    var spread=0; var bounce=0; var pierce=false; var homing=false
    var split=false; var grow=false; var wiggle=false; var boomerang=false
    var bees=0; var orbitals=0; var explode=false; var explodeRadius=1.1f
    var shield=false; var shieldReady=false; var blade=false; var magnet=false
    var lives=0; var bombs=1; var fly=false
    var chain=false; var chainCount=1; var rage=false; var rageT=0f; var lucky=false
    var drones=0; var bigBomb=false
    var burn=false; var crit=false; var slowBullets=false; var wand=false
    var poison=false; var dotMul=1f; var slow=false
    var vampire=false; var vampKills=0; var reflect=false; var mirror=false
    var rainbow2=false; var rainbow=false; var charge=0
    var backShot=false; var trail=false; var trailBoost=false; var vortexFreeze=false
    var zombie=false; var crown=false; var phase=false; var sizeMul=1f
    var vortex=false; var burstEnd=false
    var orbitHurt=false
    var splitExplode=false; var twin=false
    var reviveFull=false
    var growPer=0.02f; var invulnTime=1.0f; var discount=false
    var roomGift=false
    var active=-1; val activeSeen=ArrayList<Int>()
    val combos=ArrayList<Int>()
    /**
     * The start position is half of Room's 15-by-8 rock grid in each axis.
     */
    var x=7.5f; var y=4f; var r=0.3f
    /**
     * faceX 0 and faceY 1 make the initial facing point along positive y.
     */
    var fireCd=0f; var invuln=0f; var faceX=0f; var faceY=1f
    val items=ArrayList<Int>()
    /**
     * For example, with dmg 1, dmgMul 1.5 and rageT above zero, damage is 1*1.5*1.8 = 2.7, and it
     * drops back to 1.5 once rageT is no longer positive.
     */
    val damage get() = dmg*dmgMul*(if(rageT>0)1.8f else 1f)
}
