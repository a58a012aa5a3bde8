// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player extends LivingEntity implements CommandSender {
    private final InetSocketAddress address;
    private final Inventory inventory = new Inventory(null, 36);
    private InventoryView openInventory;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;

    public Player(String name, Location location, InetSocketAddress address) {
        super(name, location);
        this.address = address;
    }

    public class Spigot {
        public void respawn() {
            // Bukkit respawns at the bed or world spawn. This stub always uses 0, 64, 0 in the
            // world named world.
            health = getMaxHealth();
            teleport(new Location(Bukkit.getWorld("world"), 0, 64, 0));
        }
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().print("[" + getName() + " title] " + title + " | " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[" + getName() + " sound] " + sound);
    }

    public boolean hasPermission(String permission) {
        // The permission argument is ignored, so only ops pass any check. Bukkit resolves each
        // permission, including those that non-ops get by default.
        return Bukkit.getServer().ops.contains(getName());
    }

    public boolean isOnline() {
        return Bukkit.getServer().players.get(getName()) == this;
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatch(this, command);
    }

    public void kickPlayer(String reason) {
        Bukkit.getServer().print("[" + getName() + " kicked] " + reason);
        Bukkit.getServer().quit(this);
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory top) {
        openInventory = new InventoryView(top, inventory);
    }

    public void closeInventory() {
        openInventory = null;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        // This is fixed at 20. Bukkit reads the max-health attribute.
        return 20;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }
}
