/*
 * Single-method callback through which TtsSDK reports conversion messages and errors.
 */
package com.xt.ddttssdk.api;

public interface TtsCallback {
    void callback(String msg);
}
