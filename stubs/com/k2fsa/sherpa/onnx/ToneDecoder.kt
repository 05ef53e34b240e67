// Stand-in for the sherpa-onnx engine: a tone decoder in place of the neural models. Audio is cut
// into 100 ms frames; a frame with RMS under 0.01 is silence, any other frame stands for the token
// on line N (counted from 0) of tokens.txt, N being its zero crossings / 2, i.e. tone Hz / 10.
// A run of equal frames gives one token; "▁" reads as a space.
package com.k2fsa.sherpa.onnx

import java.io.File

class ToneDecoder(tokensPath: String) {
    val tokens: List<String>

    init {
        val file = File(tokensPath)
        require(file.isFile) { "tokens file not found: $tokensPath" }
        tokens = file.readLines().map { it.trim().split(Regex("\\s+"))[0] }
    }

    /** Token index of one frame, or -1 for silence. */
    fun frameIndex(frame: FloatArray, from: Int, length: Int): Int {
        var energy = 0.0
        var crossings = 0
        for (i in from until from + length) {
            energy += frame[i] * frame[i]
            if (i > from && (frame[i - 1] < 0) != (frame[i] < 0)) crossings++
        }
        if (Math.sqrt(energy / length) < 0.01) return -1
        return Math.round(crossings / 2.0).toInt()
    }

    fun token(index: Int): String = tokens.getOrElse(index) { "" }.replace("▁", " ")

    /** Decodes one whole frame of the stream's waiting samples into its text. */
    fun decodeFrame(stream: ToneStream) {
        val size = stream.frameSize()
        val index = frameIndex(stream.samples, stream.position, size)
        stream.position += size
        if (index < 0) {
            stream.silentFrames++
        } else {
            stream.silentFrames = 0
            if (index != stream.lastIndex) stream.text.append(token(index))
        }
        stream.lastIndex = index
    }
}

/** Samples waiting to be decoded and the text decoded so far. */
open class ToneStream {
    var samples = FloatArray(0)
    var position = 0
    var sampleRate = 16000
    var silentFrames = 0
    var lastIndex = -1
    val text = StringBuilder()

    fun frameSize(): Int = sampleRate / 10

    fun waiting(): Int = samples.size - position

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        this.samples = this.samples.copyOfRange(position, this.samples.size) + samples
        position = 0
    }

    fun resultText(): String = text.toString().trim()

    fun release() {
        samples = FloatArray(0)
        position = 0
    }
}
