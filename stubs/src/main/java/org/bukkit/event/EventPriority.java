// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit.event;

/** Handlers run from the first to the last. */
public enum EventPriority { NORMAL, HIGH }
