// Stand-in for the sherpa-onnx offline TTS engine: needs the kokoro model's model.onnx, voices.bin
// and tokens.txt, and speaks each character as 0.1 s / speed of a tone whose pitch depends on the
// speaker id, at 24 kHz.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

class OfflineTtsKokoroModelConfig(var model: String, var voices: String, var tokens: String, var dataDir: String)

class OfflineTtsModelConfig(var kokoro: OfflineTtsKokoroModelConfig)

class OfflineTtsConfig(var model: OfflineTtsModelConfig)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

/**
 * assetManager is ignored; given one, real sherpa-onnx reads the model from assets.
 */
class OfflineTts(assetManager: AssetManager?, val config: OfflineTtsConfig) {
    init {
        val kokoro = config.model.kokoro
        for (path in listOf(kokoro.model, kokoro.voices, kokoro.tokens)) {
            require(File(path).isFile) { "model file not found: $path" }
        }
    }

    fun sampleRate(): Int = 24000

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        require(speed > 0f) { "speed must be > 0" }
        val perChar = (0.1f * sampleRate() / speed).toInt()
        val hz = 200.0 + 10.0 * sid
        val samples = FloatArray(perChar * text.length)
        for (i in samples.indices) {
            samples[i] = (0.5 * Math.sin(2 * Math.PI * hz * (i % perChar) / sampleRate())).toFloat()
        }
        return GeneratedAudio(samples, sampleRate())
    }
}
