/*
 * Declares the single method through which a recognition result string is delivered.
 */
package com.xt.asr.sdk.api;

/** ASR回调接口 */
public interface ASRCallback {
    void callback(String result);
}
