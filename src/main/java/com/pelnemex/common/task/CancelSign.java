/*
 * Lets a long task ask whether it should stop without knowing who may stop it.
 */
package com.pelnemex.common.task;

/**
 * Read by a running task between steps; true asks it to stop.
 */
public interface CancelSign {

    boolean isCancelled();
}
