/*
 * Gson fills both flags from the unit endpoints' JSON through the converter in a_2, and toString
 * shows both flags for logging.
 */
package com.nps.drariria.model;

/**
 * What the ad server says of a unit. An empty one says nothing is live.
 */
public class UnitStatus {
    private boolean live;
    private boolean active;

    @Override
    public String toString() {
        return "UnitStatus{live=" + live + ", active=" + active + "}";
    }
}
