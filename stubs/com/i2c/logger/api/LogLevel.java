// Stand-in for the maker's logger library (com.i2c.logger.api), which no registry serves:
// maps its level names to java.util.logging levels.
package com.i2c.logger.api;

import java.util.logging.Level;

public class LogLevel {
    public static Level getLevel(int a_iLevel) {
        return a_iLevel == Constants.LOG_WARNING ? Level.WARNING : Level.INFO;
    }
}
