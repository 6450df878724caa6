/*
 * Stand-in for the ironSource ad SDK, an ad network not to be had here: a rewarded video is ready
 * once init has run, and showing one plays it through at once.
 */
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }

    @Override
    public String toString() {
        return "placement name: " + placementName;
    }
}
