/*
 * Hands out one Logger per channel name from a process-wide singleton. A Logger only forwards
 * records to AppLogger.log with the channel as sub-tag, so they reach logcat and the log file at
 * INFO. logDelayed queues that write on the main Handler.
 */
package com.pelnemex.log;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.logger.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics records by channel name: each record (an event's JSON) is written to the app log
 * under its channel, at once or after a delay.
 */
public class LogClient {
    private final Map<String, Logger> loggers = new HashMap<>();

    private static class SingletonHolder {
        private static final LogClient INSTANCE = new LogClient();
    }

    public static LogClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * synchronized, so two threads asking for the same new name get the same Logger.
     */
    public synchronized Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = new Logger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    public static class Logger {
        private final String name;

        Logger(String name) {
            this.name = name;
        }

        public void log(String record) {
            AppLogger.log(name, record);
        }

        /** delay is in milliseconds. */
        public void logDelayed(final String record, long delay) {
            // The record is written on the main thread after delay ms; a record still queued when
            // the process ends is lost.
            MainHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    log(record);
                }
            }, delay);
        }
    }
}
