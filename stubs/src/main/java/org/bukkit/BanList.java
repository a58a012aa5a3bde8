// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BanList {
    public enum Type { NAME, IP }

    public record Entry(String target, String reason, Date expires) {
    }

    public final List<Entry> entries = new ArrayList<>();

    /**
     * The source argument is dropped here; Bukkit keeps it on the ban entry as its source.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        entries.add(new Entry(target, reason, expires));
    }

    public boolean isBanned(String target) {
        return entries.stream().anyMatch(e -> e.target().equalsIgnoreCase(target) && (e.expires() == null || e.expires().after(new Date())));
    }
}
