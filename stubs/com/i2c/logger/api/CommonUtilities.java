// Stand-in for the maker's logger library (com.i2c.logger.api), which no registry serves:
// hands the log on to java.util.logging.
package com.i2c.logger.api;

import java.util.logging.Logger;

public class CommonUtilities {
    public static Logger getLogger() {
        return Logger.getLogger("com.i2c");
    }
}
