/*
 * A generic single-method listener; T is whatever item the caller passes back.
 */
package com.pelnemex.watermark.ui.callback;

/**
 * Told of a click; the picker adapters call it on each check tap.
 */
public interface ClickCallback<T> {
    void onClick(T data);
}
