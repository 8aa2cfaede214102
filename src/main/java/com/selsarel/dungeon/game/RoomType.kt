/*
 * Lists the seven kinds a Room can be, and new rooms start as NORMAL.
 */
package com.selsarel.dungeon.game

enum class RoomType{ START, NORMAL, TREASURE, SHOP, BOSS, ARCADE, SECRET }
