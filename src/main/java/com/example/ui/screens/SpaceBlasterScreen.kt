/*
 * Runs a falling-enemy shooter. A 16 ms loop in SpaceBlasterScreen spawns an enemy every 60 ticks
 * with spawnSpaceBlasterEnemy, passes the current beams and enemies to stepSpaceBlaster, and
 * writes back the moved lists, the hit count and whether the round is lost. The arrow and FIRE
 * buttons only change Compose state (the ship position and the beam list), and the next tick picks
 * those changes up. Beams and enemies take their ids from one shared counter, and stepSpaceBlaster
 * matches them by id in sets. Positions stay fractions of the play area until the Canvas scales
 * them to pixels.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.random.Random

// Everything is in fractions of the play area: x from the left, y from the top.
const val SPACE_BLASTER_SHIP_Y = 0.9f
/**
 * Per tick a beam rises 0.03 and an enemy falls 0.004, so the two close by 0.034. That is less
 * than the 0.1 band that HIT_Y opens (±0.05), so a beam cannot pass through an enemy between two
 * ticks without a hit.
 */
private const val SPACE_BLASTER_BEAM_SPEED = 0.03f
/**
 * At 0.004 per tick a new enemy needs 225 ticks to fall from 0 to the ship row at 0.9, which is at
 * least 3.6 s at the 16 ms delay.
 */
private const val SPACE_BLASTER_ENEMY_SPEED = 0.004f
/**
 * This is the hit box's half-width. The ship stops at x values about 0.1 apart, so every point in
 * 0.1..0.9 is at most 0.05 from one. Every spawn x in 0.08..0.92 therefore lies within 0.06 of
 * some ship position.
 */
private const val SPACE_BLASTER_HIT_X = 0.06f
private const val SPACE_BLASTER_HIT_Y = 0.05f
/**
 * The tick counter starts at 0, so an enemy appears on the first tick of a round and then on every
 * 60th tick, roughly once a second.
 */
private const val SPACE_BLASTER_SPAWN_TICKS = 60

/**
 * x is the centre as a fraction across and y the fraction down. id must be unique among enemies,
 * because the step collects downed enemies by id.
 */
data class SpaceBlasterEnemy(val id: Int, val x: Float, val y: Float)

/**
 * Holds the result of one tick: the surviving beams and enemies, how many enemies were downed
 * (each counted once), and whether any remaining enemy is at or below the ship row.
 */
data class SpaceBlasterStep(
    val beams: List<LaserBeam>,
    val enemies: List<SpaceBlasterEnemy>,
    val hits: Int,
    val reachedShip: Boolean
)

// One tick: beams fly up and leave at the top, enemies drift down, a beam that meets an enemy
// removes both and scores one hit, and an enemy at the ship's row ends the round.
fun stepSpaceBlaster(beams: List<LaserBeam>, enemies: List<SpaceBlasterEnemy>): SpaceBlasterStep {
    /**
     * Beams move first, and those at or above the top edge (y ≤ 0) are dropped before hit testing,
     * so a beam leaving the area cannot score that tick. A beam fired at 0.9 is gone after about
     * 30 ticks.
     */
    val movedBeams = beams.map { it.copy(y = it.y - SPACE_BLASTER_BEAM_SPEED) }.filter { it.y > 0f }
    /**
     * Enemies are not removed at the bottom; one reaching the ship row ends the round instead.
     */
    val movedEnemies = enemies.map { it.copy(y = it.y + SPACE_BLASTER_ENEMY_SPEED) }
    /**
     * spentBeams keeps one beam from downing two enemies in the same tick. downed holds the enemy
     * ids to remove, and its size is the score gained.
     */
    val spentBeams = mutableSetOf<Int>()
    val downed = mutableSetOf<Int>()
    for (enemy in movedEnemies) {
        // Each enemy takes the first beam in list order that is unspent and within ±0.06 across
        // and ±0.05 down. Beams are appended when fired, so this is the oldest such beam. An enemy
        // with no matching beam is skipped.
        val beam = movedBeams.firstOrNull {
            it.id !in spentBeams && abs(it.x - enemy.x) < SPACE_BLASTER_HIT_X && abs(it.y - enemy.y) < SPACE_BLASTER_HIT_Y
        } ?: continue
        spentBeams += beam.id
        downed += enemy.id
    }
    /**
     * Downed enemies are removed before the ship-row test, so an enemy shot on the very tick it
     * reaches 0.9 does not end the round.
     */
    val left = movedEnemies.filter { it.id !in downed }
    return SpaceBlasterStep(
        beams = movedBeams.filter { it.id !in spentBeams },
        enemies = left,
        hits = downed.size,
        reachedShip = left.any { it.y >= SPACE_BLASTER_SHIP_Y }
    )
}

/**
 * x is drawn uniformly from 0.08 to 0.92, which keeps the drawn circle (radius 0.048 of the width)
 * inside the left and right edges. y starts at the top edge.
 */
fun spawnSpaceBlasterEnemy(id: Int, random: Random = Random) =
    SpaceBlasterEnemy(id, 0.08f + random.nextFloat() * 0.84f, 0f)

@Composable
fun SpaceBlasterScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // isPlaying both keys the game loop and gates the controls; gameOver only picks the wording of
    // the card.
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var shipX by remember { mutableStateOf(0.5f) }
    var beams by remember { mutableStateOf(listOf<LaserBeam>()) }
    var enemies by remember { mutableStateOf(listOf<SpaceBlasterEnemy>()) }
    // nextId is never reset, so ids keep growing across rounds and stay unique among everything on
    // screen.
    var nextId by remember { mutableStateOf(0) }

    // Runs on every score change and saves whenever the score is above the stored best.
    LaunchedEffect(score) {
        if (score > currentHighScore && score > 0) onSaveHighScore(score)
    }

    // The loop is keyed on isPlaying. Setting it true starts this loop; setting it false ends the
    // loop. ticks restarts at 0 each time the loop is launched.
    LaunchedEffect(isPlaying) {
        var ticks = 0
        while (isPlaying) {
            delay(16)
            // Spawning comes before the step, so a new enemy already moves 0.004 on the tick it
            // appears.
            if (ticks++ % SPACE_BLASTER_SPAWN_TICKS == 0) enemies = enemies + spawnSpaceBlasterEnemy(nextId++)
            // The step reads the latest lists, including beams that fire() added between ticks.
            val step = stepSpaceBlaster(beams, enemies)
            beams = step.beams
            enemies = step.enemies
            if (step.hits > 0) {
                score += step.hits
                SoundHelper.playSuccess()
            }
            // Hits are applied before the loss check, so hits on the final tick still count.
            if (step.reachedShip) {
                gameOver = true
                isPlaying = false
                SoundHelper.playFailure()
            }
        }
    }

    // Resets everything except nextId. From the start card, flipping isPlaying to true launches
    // the loop. From the header during play, isPlaying is already true, so the running loop
    // continues on the cleared lists without resetting its tick count.
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        shipX = 0.5f
        beams = emptyList()
        enemies = emptyList()
        gameOver = false
        isPlaying = true
    }

    // Does nothing between rounds. Steps of 0.1 are clamped to 0.1..0.9, so four presses take the
    // ship from the centre to either end.
    fun moveShip(dx: Float) {
        if (!isPlaying) return
        shipX = (shipX + dx).coerceIn(0.1f, 0.9f)
        SoundHelper.playTick()
    }

    fun fire() {
        if (!isPlaying) return
        // The beam starts at the ship row and the current ship x, taking its id from the same
        // counter as enemies.
        beams = beams + LaserBeam(nextId++, shipX, SPACE_BLASTER_SHIP_Y)
        SoundHelper.playTick()
    }

    GameScreenFrame(
        id = "space_blaster",
        title = "SPACE BLASTER 🚀",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = ::startRound
    ) {
        // The start and game-over card covers the play area and the controls.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Column {
                // BoxWithConstraints gives maxWidth and maxHeight in dp, so the ship Text can be
                // placed by fraction.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color(0xFF1E1B4B))
                        .testTag("space_blaster_play_area")
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        for (beam in beams) {
                            // Each beam is a 6 × 24 px bar whose bottom edge sits at its y.
                            drawRect(accentPink, Offset(beam.x * w - 3f, beam.y * h - 24f), Size(6f, 24f))
                        }
                        for (enemy in enemies) {
                            // The outer radius is 0.048 of the width, just inside the ±0.06 hit
                            // half-width, with a smaller inner circle drawn on top.
                            drawCircle(accentGreen, SPACE_BLASTER_HIT_X * w * 0.8f, Offset(enemy.x * w, enemy.y * h))
                            drawCircle(pastelGreen, SPACE_BLASTER_HIT_X * w * 0.3f, Offset(enemy.x * w, enemy.y * h))
                        }
                    }
                    Text(
                        text = "🚀",
                        modifier = Modifier
                            .absoluteOffset(maxWidth * shipX - 18.dp, maxHeight * SPACE_BLASTER_SHIP_Y - 20.dp)
                            .testTag("space_blaster_ship"),
                        fontSize = 30.sp
                    )
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Each arrow tap moves the ship a tenth of the area. FIRE is wider, at 114 dp
                    // against the default 66.
                    SpaceBlasterButton("space_blaster_left", "←", classicWhite, textNavy) { moveShip(-0.1f) }
                    SpaceBlasterButton("space_blaster_fire", "FIRE", accentPink, classicWhite, 114) { fire() }
                    SpaceBlasterButton("space_blaster_right", "→", classicWhite, textNavy) { moveShip(0.1f) }
                }
            }
            // The card is drawn after the Column in the same Box, so it lies over the play area
            // while no round runs.
            if (!isPlaying) {
                StartCard(
                    id = "space_blaster",
                    headline = if (gameOver) "GAME OVER 💥" else "SPACE BLASTER",
                    message = if (gameOver) "An enemy reached your ship.\nScore: $score"
                    else "Move with the arrows and fire at the enemies before they reach you.",
                    buttonText = if (gameOver) "PLAY AGAIN" else "START",
                    onPlay = ::startRound
                )
            }
        }
    }
}

/**
 * A button 66 dp tall with its width in dp given as an Int; tag becomes its test tag.
 */
@Composable
private fun SpaceBlasterButton(
    tag: String,
    label: String,
    container: Color,
    content: Color,
    width: Int = 66,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(66.dp).width(width.dp).testTag(tag),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Text(label, color = content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
