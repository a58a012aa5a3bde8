// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
    public enum SpawnReason { NATURAL, CUSTOM }

    private final Location location;
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(Location location, SpawnReason spawnReason) {
        this.location = location;
        this.spawnReason = spawnReason;
    }

    public Location getLocation() {
        return location;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }
}
