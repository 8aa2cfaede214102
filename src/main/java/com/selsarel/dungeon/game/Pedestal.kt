/*
 * Holds an item at a fixed spot, with coin and heart counts defaulting to zero.
 */
package com.selsarel.dungeon.game

class Pedestal(val item:Int, val x:Float, val y:Float, val coins:Int=0, val hearts:Int=0){
    var waitLeave = false
}
