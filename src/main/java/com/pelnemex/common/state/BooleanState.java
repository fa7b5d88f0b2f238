/*
 * Holds a volatile flag, so a value written on one thread is seen by a task polling isCancelled on
 * another; get and isCancelled read the same value.
 */
package com.pelnemex.common.state;

import com.pelnemex.common.task.CancelSign;

/**
 * A flag shared between threads. Handed to a task, it is the task's cancel sign.
 */
public class BooleanState implements CancelSign {

    private volatile boolean value;

    public BooleanState(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    @Override
    public boolean isCancelled() {
        return value;
    }
}
