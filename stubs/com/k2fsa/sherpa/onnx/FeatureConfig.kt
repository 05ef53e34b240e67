// Stand-in for the sherpa-onnx engine (com.k2fsa.sherpa.onnx), which no registry serves: only the
// classes and members this project calls. See ToneDecoder.kt for how "recognition" works here.
package com.k2fsa.sherpa.onnx

class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

fun getFeatureConfig(sampleRate: Int, featureDim: Int): FeatureConfig {
    return FeatureConfig(sampleRate, featureDim)
}
