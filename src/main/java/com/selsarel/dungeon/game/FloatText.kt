package com.selsarel.dungeon.game

/**
 * A floating message; it rises and fades as life runs out.
 */
class FloatText(val text:String, val x:Float, var y:Float, var life:Float, val color:Int)
