// Stand-in for the logging framework's Location, which can't be had: only the members this
// project calls, handing what it traces to java.util.logging.
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Location {

    private final Logger mLogger;

    private Location(String name) {
        mLogger = Logger.getLogger(name);
    }

    public static Location getLocation(String name) {
        return new Location(name);
    }

    /** Traces a caught throwable under this location's name. */
    public void catching(Throwable throwable) {
        mLogger.log(Level.FINER, "Caught", throwable);
    }
}
