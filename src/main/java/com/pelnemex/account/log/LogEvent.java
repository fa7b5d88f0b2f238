/*
 * A plain event record with no getters. Gson serialises the private fields by name, giving
 * {"event": ..., "params": [{"key": ..., "value": ...}]}.
 */
package com.pelnemex.account.log;

import java.util.List;

/**
 * An analytics event of the account pages: its name and key/value parameters, sent as Gson JSON.
 */
public class LogEvent {
    private String event;
    private List<LogParam> params;

    public void setEvent(String event) {
        this.event = event;
    }

    public void setParams(List<LogParam> params) {
        this.params = params;
    }

    public static class LogParam {
        private String key;
        private String value;

        /**
         * Both values are strings, so numbers must be converted before they are logged.
         */
        public LogParam(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
