/*
 * Holds an item's display text, active charge and effect on a Player.
 */
package com.selsarel.dungeon.game

class ItemDef(
    val id: Int, val emoji: String, val name: String, val desc: String,
    val active: Boolean = false, val charge: Int = 0, val apply: (Player) -> Unit
)
