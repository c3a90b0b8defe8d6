/*
 * Holds process-wide sound, vibration and music flags set from outside. Plays short ToneGenerator
 * tones for clicks, ticks, success and failure, plus a one-shot vibration when given a Context.
 */
package com.example.utils

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short feedback tones and vibration for the games, silent while the matching setting is off.
 */
object SoundHelper {
    private var soundEnabled = true
    private var vibrationEnabled = true
    private var musicEnabled = true
    /**
     * Created on the first tone. If the constructor throws, the generator stays null and every
     * play call is silent. Volume 60 is on ToneGenerator's 0 to 100 scale.
     */
    private val toneGenerator: ToneGenerator? by lazy {
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }.getOrNull()
    }

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
    }

    fun setVibrationEnabled(enabled: Boolean) {
        vibrationEnabled = enabled
    }

    // No music plays: the flag is only kept.
    fun setMusicEnabled(enabled: Boolean) {
        musicEnabled = enabled
    }

    private fun play(tone: Int, ms: Int) {
        // The flag is checked on each call, so turning sound off takes effect from the next tone.
        if (soundEnabled) toneGenerator?.startTone(tone, ms)
    }

    fun playClick() = play(ToneGenerator.TONE_PROP_BEEP, 40)

    fun playTick() = play(ToneGenerator.TONE_PROP_ACK, 20)

    fun playSuccess() = play(ToneGenerator.TONE_CDMA_CONFIRM, 150)

    fun playFailure() = play(ToneGenerator.TONE_PROP_NACK, 200)

    fun vibrate(context: Context, ms: Long) {
        if (!vibrationEnabled) return
        // Returns quietly when the system provides no vibrator service.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
