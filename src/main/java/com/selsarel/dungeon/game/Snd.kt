package com.selsarel.dungeon.game

/** Sound effects that the game asks Fx to play; Sfx synthesizes one WAV each. */
enum class Snd { SHOOT, HIT, KILL, HURT, ITEM, COIN, DOOR, BOSS, BOOM, WIN, CLEAR }
