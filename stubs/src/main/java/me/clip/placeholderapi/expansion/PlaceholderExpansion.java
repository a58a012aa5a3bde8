// Stand-in for PlaceholderAPI, which cannot be had here: only what GracePlugin and the stand-in server call.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** The value of %identifier_params%, or null when the expansion has none. */
    public abstract String onPlaceholderRequest(Player player, String params);

    public boolean register() {
        return PlaceholderAPI.EXPANSIONS.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }

    public void unregister() {
        PlaceholderAPI.EXPANSIONS.remove(getIdentifier().toLowerCase(), this);
    }
}
