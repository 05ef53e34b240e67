// Stand-in for the sherpa-onnx streaming recogniser: decodes with ToneDecoder, one 100 ms frame per
// decode call; an endpoint is text followed by the endpoint config's trailing silence.
package com.k2fsa.sherpa.onnx

import android.content.Context
import android.content.res.AssetManager

class OnlineModelConfig(var tokens: String, var modelType: String = "zipformer")

class OnlineLMConfig(var model: String = "", var scale: Float = 0.5f)

class OnlineCtcFstDecoderConfig(var graph: String = "", var maxActive: Int = 3000)

class EndpointConfig(var rule2MinTrailingSilence: Float = 1.2f)

class OnlineRecognizerConfig(
    var featConfig: FeatureConfig,
    var modelConfig: OnlineModelConfig,
    var lmConfig: OnlineLMConfig,
    var ctcFstDecoderConfig: OnlineCtcFstDecoderConfig,
    var endpointConfig: EndpointConfig,
    var enableEndpoint: Boolean,
    var decodingMethod: String,
    var maxActivePaths: Int,
    var hotwordsFile: String,
    var hotwordsScore: Float,
    var ruleFsts: String,
    var ruleFars: String,
    var blankPenalty: Float,
)

class OnlineRecognizerResult(val text: String)

class OnlineStream : ToneStream()

class OnlineRecognizer(assetManager: AssetManager?, val config: OnlineRecognizerConfig) {
    private val decoder = ToneDecoder(config.modelConfig.tokens)

    /**
     * The hotwords argument is ignored in this stub, unlike sherpa-onnx, which gives them to the
     * new stream to bias decoding.
     */
    fun createStream(hotwords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.waiting() >= stream.frameSize()

    fun decode(stream: OnlineStream) = decoder.decodeFrame(stream)

    /**
     * Only the trailing silence after text is checked here; sherpa-onnx also applies its other
     * endpoint rules (rule1 and rule3).
     */
    fun isEndpoint(stream: OnlineStream): Boolean {
        val silence = stream.silentFrames * 0.1f
        return config.enableEndpoint && stream.text.isNotBlank() &&
            silence >= config.endpointConfig.rule2MinTrailingSilence - 1e-3f
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult(stream.resultText())

    fun reset(stream: OnlineStream) {
        stream.text.setLength(0)
        stream.silentFrames = 0
        stream.lastIndex = -1
    }
}

fun getModelConfig(type: Int, context: Context): OnlineModelConfig {
    require(type == 0) { "unknown model type $type" }
    val dir = context.filesDir.absolutePath + "/sherpa/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20"
    return OnlineModelConfig(tokens = "$dir/tokens.txt")
}

fun getEndpointConfig(): EndpointConfig = EndpointConfig()
