// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server running) {
        server = running;
    }

    public static World getWorld(String name) {
        return server.worlds.get(name);
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(server.worlds.values());
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static Player getPlayer(UUID id) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static List<Player> getOnlinePlayers() {
        return new ArrayList<>(server.players.values());
    }

    public static BanList getBanList(BanList.Type type) {
        return server.banLists.get(type);
    }

    /**
     * Only printed to this output here; Bukkit's broadcastMessage also sends it to every online
     * player.
     */
    public static void broadcastMessage(String message) {
        server.print("[broadcast] " + message);
    }

    /**
     * The owner is ignored here; Bukkit takes an InventoryHolder owner that the inventory's
     * getHolder returns.
     */
    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(title, size);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        server.bossBars.add(bar);
        return bar;
    }
}
