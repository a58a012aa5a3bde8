/*
 * Answers %grace_<params>% requests by reading live GracePlugin state, so every value is worked
 * out when it is requested. Params are matched without regard to case. Author and version come
 * from the plugin description.
 */
package com.yourname.graceplugin;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI placeholders %grace_...%. Player placeholders give "" when there is no player;
 * unknown ones give null, so PlaceholderAPI leaves them as typed.
 */
public class GracePlaceholderExpansion extends PlaceholderExpansion {

    private final GracePlugin plugin;

    public GracePlaceholderExpansion(GracePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "grace";
    }

    @Override
    public String getAuthor() {
        // Several authors are joined with a comma and a space.
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "active" -> String.valueOf(plugin.isGraceActive());
            case "paused" -> String.valueOf(plugin.isGracePaused());
            // formatTime shows a past or unset (0) end time as 0 seconds.
            case "time_left" -> plugin.formatTime((plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000);
            // Personal values need a player. Global values like active, paused and time_left are
            // answered even when the player is null.
            case "personal_time_left" -> player == null ? "" : plugin.formatTime(plugin.getPlayerGraceRemaining(player));
            case "has_grace" -> player == null ? "" : String.valueOf(plugin.isGraceActiveForPlayer(player));
            case "region" -> player == null ? "" : plugin.getPlayerCurrentRegion(player);
            default -> null;
        };
    }
}
