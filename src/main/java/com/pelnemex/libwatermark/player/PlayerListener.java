/*
 * Playback events a player reports: start, progress as current and end milliseconds, pause and
 * stop.
 */
package com.pelnemex.libwatermark.player;

public interface PlayerListener {
    void onStart();

    void onProgress(long time, long end);

    void onPause();

    void onStop();
}
