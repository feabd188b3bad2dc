// Stand-in for the maker's logger library (com.i2c.logger.api), which no registry serves:
// the log level names that HSMPool passes to LogLevel.getLevel.
package com.i2c.logger.api;

public class Constants {
    public static final int LOG_INFO = 1;

    public static final int LOG_WARNING = 2;
}
