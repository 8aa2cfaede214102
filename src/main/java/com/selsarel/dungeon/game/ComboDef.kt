/*
 * One combo's emoji, name, description, numbers a and b, and its Player change.
 */
package com.selsarel.dungeon.game

class ComboDef(
    val id: Int, val emoji: String, val name: String,
    val a: Int, val b: Int, val desc: String,
    val apply: (Player) -> Unit,
)
