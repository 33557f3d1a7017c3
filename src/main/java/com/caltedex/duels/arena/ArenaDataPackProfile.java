/*
 * Picks the data pack directory and display name from a single loaded flag: select maps true to
 * LOST_CITIES and false to STANDALONE.
 */
package com.caltedex.duels.arena;

public enum ArenaDataPackProfile {
    LOST_CITIES("lostcities", "Lost Cities"),
    STANDALONE("standalone", "standalone");

    private final String directory;
    private final String displayName;

    ArenaDataPackProfile(String directory, String displayName) {
        this.directory = directory;
        this.displayName = displayName;
    }

    public String directory() {
        return directory;
    }

    public String displayName() {
        return displayName;
    }

    public static ArenaDataPackProfile select(boolean lostCitiesLoaded) {
        return lostCitiesLoaded ? LOST_CITIES : STANDALONE;
    }
}
