// Stand-in for the sherpa-onnx offline recogniser and punctuation model. Recognition decodes every
// waiting frame with ToneDecoder; punctuation needs its model.onnx and ends the text with "。"
// after a CJK character and "." otherwise.
package com.k2fsa.sherpa.onnx

import android.content.Context
import android.content.res.AssetManager
import java.io.File

class HomophoneReplacerConfig(var dictDir: String = "", var lexicon: String = "", var ruleFsts: String = "")

class OfflineModelConfig(var tokens: String, var modelType: String = "transducer")

class OfflineRecognizerConfig(
    var featConfig: FeatureConfig,
    var modelConfig: OfflineModelConfig,
    var hr: HomophoneReplacerConfig,
    var decodingMethod: String,
    var maxActivePaths: Int,
    var hotwordsFile: String,
    var hotwordsScore: Float,
    var ruleFsts: String,
    var ruleFars: String,
    var blankPenalty: Float,
)

class OfflineRecognizerResult(val text: String)

class OfflineStream : ToneStream()

/**
 * The asset manager is ignored in this stub; sherpa-onnx reads the model files through it when it
 * is not null.
 */
class OfflineRecognizer(assetManager: AssetManager?, val config: OfflineRecognizerConfig) {
    private val decoder = ToneDecoder(config.modelConfig.tokens)

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        while (stream.waiting() >= stream.frameSize()) decoder.decodeFrame(stream)
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.resultText())
}

fun getOfflineModelConfig(type: Int, context: Context): OfflineModelConfig {
    require(type == 23) { "unknown model type $type" }
    val dir = context.filesDir.absolutePath + "/sherpa-onnx-zipformer-zh-en-2023-11-22"
    return OfflineModelConfig(tokens = "$dir/tokens.txt")
}

class OfflinePunctuationModelConfig(var ctTransformer: String, var numThreads: Int, var debug: Boolean, var provider: String)

class OfflinePunctuationConfig(var model: OfflinePunctuationModelConfig)

class OfflinePunctuation(assetManager: AssetManager?, val config: OfflinePunctuationConfig) {
    init {
        require(File(config.model.ctTransformer).isFile) { "punctuation model not found: ${config.model.ctTransformer}" }
    }

    fun addPunctuation(text: String): String {
        if (text.isEmpty()) return text
        val cjk = Character.UnicodeScript.of(text.last().code) == Character.UnicodeScript.HAN
        return text + if (cjk) "。" else "."
    }
}
