/*
 * Holds one room at grid cell gx, gy, with a 15-by-8 rock grid, four door and hidden flags, and
 * its own pickups and pedestals.
 */
package com.selsarel.dungeon.game

class Room(val gx:Int, val gy:Int){
    var type = RoomType.NORMAL
    val rock = Array(15){BooleanArray(8)}
    val doors = BooleanArray(4)
    val hidden = BooleanArray(4)
    var cleared = false
    var visited = false
    val pickups = ArrayList<Pickup>()
    val pedestals = ArrayList<Pedestal>()
    var stocked = false
    var dist = 0
    var locked = false
    var trapdoor = false
    var mobItem = false

    /**
     * Out-of-range cells return false instead of throwing, so isRock(15,3) or isRock(-1,0) is
     * false.
     */
    fun isRock(i:Int,j:Int) = i in 0..14 && j in 0..7 && rock[i][j]
}
