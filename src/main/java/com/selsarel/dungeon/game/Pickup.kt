/*
 * One loose pickup: a kind from the four codes below, a position and a price defaulting to zero.
 */
package com.selsarel.dungeon.game

class Pickup(val kind:Int, var x:Float, var y:Float, val price:Int=0){
    companion object{ const val COIN=0; const val HEART=1; const val KEY=2; const val BOMB=3 }
}
