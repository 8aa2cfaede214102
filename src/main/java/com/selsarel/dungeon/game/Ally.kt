package com.selsarel.dungeon.game

/**
 * A zombie mob fighting for the player until life runs out.
 */
class Ally(var x:Float, var y:Float, var life:Float)
