// Stand-in for the Hytale server, not the real API: a named logger whose records go to the backend.
package com.hypixel.hytale.logger;

import com.hypixel.hytale.logger.backend.HytaleLoggerBackend;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class HytaleLogger {
    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public Api at(Level level) {
        return new Api(name, level, null);
    }

    public Api atInfo() {
        return at(Level.INFO);
    }

    /** One pending log call: a level and, optionally, a cause. */
    public static final class Api {
        private final String logger;
        private final Level level;
        private final Throwable cause;

        private Api(String logger, Level level, Throwable cause) {
            this.logger = logger;
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(logger, level, cause);
        }

        public void log(String message) {
            LogRecord record = new LogRecord(level, message);
            record.setLoggerName(logger);
            record.setThrown(cause);
            HytaleLoggerBackend.publish(record);
        }
    }
}
