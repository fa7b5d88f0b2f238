/*
 * Every access is synchronized, so a transfer thread can add while another thread reads a
 * consistent long total.
 */
package com.pelnemex.common.task;

/**
 * A byte count that a transfer adds to as it goes.
 */
public class SizeCounter {

    private long size;

    public synchronized void set(long size) {
        this.size = size;
    }

    public synchronized long get() {
        return size;
    }

    public synchronized void add(int count) {
        size += count;
    }
}
