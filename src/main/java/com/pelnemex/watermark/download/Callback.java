/*
 * A single-method listener whose result is an untyped Object, so receivers must cast it.
 */
package com.pelnemex.watermark.download;

/**
 * Told once when an asynchronous request has finished (AccountManager.exchangeToken).
 */
public interface Callback {
    void onResult(Object result);
}
