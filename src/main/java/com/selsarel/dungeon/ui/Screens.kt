package com.selsarel.dungeon.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selsarel.dungeon.Sfx

private val Bg = Color(0xFF1A1412)
private val Card = Color(0xFF2B211C)
private val Accent = Color(0xFFFFA726)
private val Soft = Color(0xFFD7CCC8)

@Composable
fun App(sfx: Sfx) {
    var scr by remember { mutableStateOf<Scr>(Scr.Title) }
    // Remembered once so every screen gets the same callback instance across recompositions; it
    // writes to the state above, which swaps the displayed screen.
    val go = remember { { s: Scr -> scr = s } }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = Color.Black,
            background = Bg, surface = Card
        )
    ) {
        // Fills the whole window with the background so every screen sits on the same color.
        Surface(Modifier.fillMaxSize(), color = Bg) {
            when (scr) {
                Scr.Title -> Title(go, sfx)
                Scr.Growth -> Growth(go, sfx)
                Scr.Achievements -> Achievements(go, sfx)
                Scr.Placeholder -> Beta(go, sfx)
                Scr.Menu -> Menu(go, sfx)
                Scr.Settings -> Settings(go, sfx)
                Scr.Controls -> Controls(go, sfx)
                Scr.Rules -> Rules(go, sfx)
                Scr.Shop -> Shop(go, sfx)
                Scr.Cards -> Cards(go, sfx)
                Scr.Codex -> Codex(go, sfx)
                Scr.Map -> MapScr(go, sfx)
                Scr.Game -> GameScreen(go, sfx)
            }
        }
    }
}

// Formats a time in seconds as m:ss.
private fun mmss(t: Float): String {
    // Truncates toward zero and never rolls into hours, e.g. 125.7 gives 125 seconds, shown as
    // "2:05", and 3725 gives "62:05".
    val s = t.toInt(); return "%d:%02d".format(s / 60, s % 60)
}
