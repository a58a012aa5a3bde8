/*
 * Runs a server-wide grace period with a countdown, or per-player grace windows that start on a
 * player's first join. It resolves protection flags from grace.yml regions, then per-world config,
 * then global flags, and deathbans players who die while protected. Event handlers read shared
 * in-memory state (graceActive, graceEndTime, the per-player maps and flag tables) and cancel
 * events that state forbids. Two one-second repeating tasks drive time: one counts down the
 * world-wide grace, sends warnings and updates the boss bar, and the other expires personal grace
 * windows. loadConfig must run before loadGlobalFlags, because missing global flags take their
 * values from default-flags. State is written back to config on disable and on each start, stop,
 * extend, reduce and natural end.
 */
package com.yourname.graceplugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class GracePlugin extends JavaPlugin implements Listener {

    /**
     * Set by startGracePeriod and cleared by stop, natural end, or the onEnable check of a stale
     * end time. Readers also compare graceEndTime with the clock, so an expired grace that the
     * task has not yet ended already counts as inactive.
     */
    private boolean graceActive = false;
    /**
     * Wall-clock end in epoch milliseconds, or 0 when no grace runs; extend and reduce shift it
     * directly.
     */
    private long graceEndTime = 0L;
    /**
     * Full length of the current grace, used as the boss bar's denominator. Extend adds to it,
     * reduce leaves it alone, and loadConfig overwrites it from grace-duration-seconds even while
     * a grace runs.
     */
    private long graceDurationSeconds = 300L;
    private long autoStartDurationSeconds = 120L;
    /**
     * The repeating countdown task; startGraceTimer replaces it and cancelGraceTaskOnly cancels
     * and nulls it.
     */
    private BukkitRunnable graceTimer;
    /**
     * Pausing only makes the countdown task skip its work; graceEndTime is not moved here, so
     * wall-clock time keeps running toward it unless setGraceEndTime changes it.
     */
    private boolean gracePaused = false;
    private long gracePausedTime = 0L;

    private FileConfiguration config;
    private FileConfiguration graceYml;
    private File graceYmlFile;

    /**
     * With this or graceStartsFromJoin set, protection follows each player's own timer and the
     * world-wide grace stops counting for players.
     */
    private boolean perPlayerGraceEnabled = false;
    private long perPlayerGraceDuration = 300L;
    /**
     * Player id to personal grace end time in epoch milliseconds; the expiry task removes entries
     * once they pass.
     */
    private final Map<UUID, Long> playerGraceEndTimes = new HashMap<>();
    /**
     * Ids whose personal grace has run out; being listed here stops a new personal grace from
     * starting when the player joins again.
     */
    private final Set<UUID> personalGraceCompleted = new HashSet<>();

    /**
     * When set, all damage to a protected player is cancelled, not just hits from other players.
     */
    private boolean noDamageEverything = false;
    private boolean graceStartsFromJoin = false;
    private boolean extraLifeEnabled = false;
    private boolean noHungerLoss = false;

    private String deathbanReason = "You have been eliminated!";
    /**
     * Seconds between a protected death and the ban; multiplied by 20 into ticks when scheduled.
     */
    private int deathbanDelay = 60;
    private boolean spectatorAfterDeath = true;
    /**
     * Ban length in seconds; zero or less makes the ban have no expiry date.
     */
    private long deathbanTime = 2629800L;
    private boolean deathbanIP = false;
    private boolean deathbanIgnorePermission = false;

    /**
     * Player id to whether the extra life is spent; onPlayerJoin seeds false while extra lives are
     * enabled.
     */
    private final Map<UUID, Boolean> playerUsedExtraLife = new HashMap<>();
    /**
     * Time in milliseconds of the last blocked-action message each player received, used for the
     * 3-second throttle.
     */
    private final Map<UUID, Long> lastMessageTime = new HashMap<>();
    /**
     * Lower-cased flag name to value, loaded from grace.yml global-flags, with default-flags
     * filling any missing listed flag.
     */
    private final Map<String, Boolean> globalFlags = new HashMap<>();
    /**
     * Per player, a two-slot array: index 0 set by the pickaxe selector, index 1 by the shovel;
     * either slot stays null until that tool is used.
     */
    private final Map<UUID, Location[]> regionSelections = new HashMap<>();
    /**
     * Lower-cased world name to that world's lower-cased flag overrides from worlds.<name>.flags.
     */
    private final Map<String, Map<String, Boolean>> worldFlagDefaults = new HashMap<>();

    private String graceEndTitle;
    private String graceEndSubtitle;
    private String graceEndMessage;
    private String pvpDisabledMessage;
    private String noPermissionMessage;
    private String graceStartedMessage;
    private String configReloadedMessage;
    private String graceActiveAlreadyMessage;
    private String graceStoppedMessage;
    private Sound soundGraceStart;
    private Sound soundGraceEnd;
    private Sound soundWarning;
    private Sound soundActionBlocked;
    private float soundVolume = 1.0f;
    private float soundPitch = 1.0f;

    /**
     * Seconds-left threshold to message, kept in config key order, or the five built-in defaults
     * when nothing valid is configured.
     */
    private final Map<Long, String> warningIntervals = new LinkedHashMap<>();
    /**
     * Thresholds already broadcast for this grace; startGracePeriod clears it and
     * refreshWarningState trims it.
     */
    private final Set<Long> warningsSent = new HashSet<>();
    /**
     * Seconds left at the previous tick; a warning fires only when the count moves from above a
     * threshold to at or below it.
     */
    private long previousTimeLeft = 0L;
    private BossBar bossBar;

    /**
     * onInventoryClick recognises the menus only by these exact coloured titles, so changing
     * either text changes which clicks get handled.
     */
    private static final String ADMIN_GUI_TITLE = ChatColor.DARK_RED + "Grace Admin Panel";
    private static final String FLAG_GUI_TITLE = ChatColor.DARK_RED + "Grace Flag Panel";
    /**
     * Slot at index i shows FLAG_NAMES entry i; openFlagPanel and handleFlagPanelClick both rely
     * on this index pairing.
     */
    private static final int[] FLAG_PANEL_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};

    /**
     * Template selector items; onPlayerInteract and isPluginTool compare held items against them.
     */
    private final ItemStack woodenPickaxe = createTool(
            Material.WOODEN_PICKAXE,
            ChatColor.GREEN + "Grace Region Selector - Corner 1"
    );
    private final ItemStack woodenShovel = createTool(
            Material.WOODEN_SHOVEL,
            ChatColor.GREEN + "Grace Region Selector - Corner 2"
    );

    /**
     * The order sets both the flag panel layout and which default-flags keys are read. Every name
     * is already lower case, so the toLowerCase calls in lookups resolve to these same keys.
     */
    public static final List<String> FLAG_NAMES = List.of(
            "allow-pvp",
            "allow-block-breaking",
            "allow-block-placing",
            "allow-mob-damage",
            "allow-mob-spawning",
            "allow-player-damage",
            "allow-commands",
            "allow-flight",
            "allow-item-drop",
            "allow-item-pickup"
    );

    /**
     * Flag name to its default-flags value from config, true when the key is absent; this is the
     * last fallback for every flag lookup.
     */
    private final Map<String, Boolean> defaultFlagValues = new HashMap<>();
    private CommandHandler commandHandler;

    private GracePlaceholderExpansion placeholderExpansion;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when no file exists yet, so loadConfig below has
        // something to read.
        saveDefaultConfig();
        loadConfig();
        // Per-player grace and extra lives are read once here; a reload keeps the running state.
        loadPerPlayerGraceData();
        // grace.yml has to be loaded before loadGlobalFlags reads it, and loadConfig above has
        // already filled the defaults used for missing flags.
        loadGraceYml();
        loadGlobalFlags();
        registerEventsAndCommands();
        // Messages must be cached before the auto-start below, because startGracePeriod formats
        // graceStartedMessage.
        initializeMessages();

        graceEndTime = config.getLong("grace-end-time", 0L);
        graceActive = config.getBoolean("grace-active", false);
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300L);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120L);

        // Only graceActive and graceEndTime are restored here, with a new boss bar; loadConfig
        // never reads them. An end time already in the past is cleared and written back, so a
        // stale active flag does not survive another restart.
        if (graceActive && graceEndTime > System.currentTimeMillis()) {
            // The timer task first runs on a later tick, by which point the boss bar created next
            // already exists.
            startGraceTimer();
            bossBar = Bukkit.createBossBar(getBossBarTitle(), BarColor.RED, BarStyle.SOLID);
            Bukkit.getOnlinePlayers().forEach(bossBar::addPlayer);
        } else if (graceActive) {
            graceActive = false;
            graceEndTime = 0L;
            config.set("grace-active", false);
            config.set("grace-end-time", 0);
            saveConfig();
        }

        // Auto-start runs only when no saved grace was restored. It starts one grace for the first
        // listed world that has grace-enabled true and is loaded, then stops looking.
        if (!graceActive && config.getBoolean("auto-start", false)) {
            ConfigurationSection worldsSection = config.getConfigurationSection("worlds");
            if (worldsSection != null) {
                boolean started = false;
                for (String worldName : worldsSection.getKeys(false)) {
                    if (!isGraceEnabledForWorld(worldName)) {
                        continue;
                    }

                    World world = Bukkit.getWorld(worldName);
                    if (world == null) {
                        continue;
                    }

                    // getGraceDurationForWorld falls back to grace-duration-seconds; only a result
                    // of zero or less switches to auto-start-duration-seconds. Example:
                    // worlds.world.duration 0 with the default settings gives 120 seconds.
                    long duration = getGraceDurationForWorld(worldName);
                    if (duration <= 0) {
                        duration = autoStartDurationSeconds;
                    }
                    // One server-wide grace starts here; which worlds it protects is decided
                    // later, per world, by isGraceEnabledForWorld, and not by the world passed in.
                    startGracePeriod(Bukkit.getConsoleSender(), world, duration);
                    started = true;
                    break;
                }

                if (!started) {
                    getLogger().warning("Auto-start is enabled but no loaded world has grace enabled.");
                }
            }
        }

        // The expansion is created and registered only when PlaceholderAPI is loaded; otherwise
        // placeholderExpansion stays null, which onDisable checks for.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new GracePlaceholderExpansion(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI found! Placeholders registered.");
        } else {
            getLogger().info("PlaceholderAPI not found. Placeholders will not be available.");
        }

        // Scheduled regardless of mode. The task returns early while both per-player modes are
        // off, so turning a mode on through a config reload takes effect without rescheduling.
        schedulePerPlayerGraceExpiryCheck();
        getLogger().info("GracePlugin has been enabled!");
    }

    /**
     * Missing keys use the listed sound names, and an unknown name becomes the orb-pickup sound
     * through parseSoundSafe instead of failing the load.
     */
    private void loadSounds() {
        soundGraceStart = parseSoundSafe(config.getString("sounds.grace-start", "ENTITY_PLAYER_LEVELUP"));
        soundGraceEnd = parseSoundSafe(config.getString("sounds.grace-end", "ENTITY_ENDER_DRAGON_GROWL"));
        soundWarning = parseSoundSafe(config.getString("sounds.warning", "BLOCK_NOTE_BLOCK_PLING"));
        soundActionBlocked = parseSoundSafe(config.getString("sounds.action-blocked", "ENTITY_VILLAGER_NO"));
        soundVolume = (float) config.getDouble("sounds.volume", 1.0);
        soundPitch = (float) config.getDouble("sounds.pitch", 1.0);
    }

    private Sound parseSoundSafe(String soundName) {
        try {
            // valueOf needs the exact enum constant name; only case is normalised, so a namespaced
            // key such as entity.player.levelup is rejected and the fallback is used.
            return Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound: " + soundName + ", using default.");
            return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
    }

    /**
     * Each key under warning-intervals is read as a number of seconds. Its message has colour
     * codes translated here; keys that do not parse as a long are skipped with a warning.
     */
    private void loadWarningIntervals() {
        warningIntervals.clear();
        ConfigurationSection section = config.getConfigurationSection("warning-intervals");

        if (section != null) {
            // If one tick crosses two thresholds at once, both fire, in this map's order.
            for (String key : section.getKeys(false)) {
                try {
                    long seconds = Long.parseLong(key);
                    String message = ChatColor.translateAlternateColorCodes(
                            '&',
                            section.getString(key, "&eGrace ends in %time%!")
                    );
                    warningIntervals.put(seconds, message);
                } catch (NumberFormatException e) {
                    getLogger().warning("Invalid warning interval: " + key);
                }
            }
        }

        if (warningIntervals.isEmpty()) {
            // The defaults keep raw & codes. startGraceTimer translates every message when it
            // broadcasts, so both these and the pre-translated config messages show in colour.
            warningIntervals.put(600L, "&6Grace ends in %time%!");
            warningIntervals.put(300L, "&eGrace ends in %time%!");
            warningIntervals.put(60L, "&cGrace ends in %time%!");
            warningIntervals.put(30L, "&4Grace ends in %time%!");
            warningIntervals.put(10L, "&4&lGrace ends in %time%!");
        }
    }

    /**
     * Worlds without a flags section get no entry, so flag lookups there fall through to the
     * global flags. World and flag names are lower-cased to match how isFlagEnabled and
     * getWorldFlagDefault look them up.
     */
    private void loadWorldFlagDefaults() {
        worldFlagDefaults.clear();
        ConfigurationSection worldsSection = config.getConfigurationSection("worlds");

        if (worldsSection != null) {
            for (String worldName : worldsSection.getKeys(false)) {
                ConfigurationSection flagsSection = config.getConfigurationSection("worlds." + worldName + ".flags");
                if (flagsSection != null) {
                    Map<String, Boolean> worldFlags = new HashMap<>();
                    for (String flag : flagsSection.getKeys(false)) {
                        worldFlags.put(flag.toLowerCase(), flagsSection.getBoolean(flag));
                    }
                    worldFlagDefaults.put(worldName.toLowerCase(), worldFlags);
                }
            }
        }
    }

    /**
     * Every 20 ticks, about once a second, moves each expired player from playerGraceEndTimes to
     * personalGraceCompleted, with a title, message and sound only if the player is online.
     */
    private void schedulePerPlayerGraceExpiryCheck() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!perPlayerGraceEnabled && !graceStartsFromJoin) {
                    return;
                }

                // An explicit iterator lets expired entries be removed during the walk without a
                // ConcurrentModificationException.
                Iterator<Map.Entry<UUID, Long>> iterator = playerGraceEndTimes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, Long> entry = iterator.next();
                    UUID playerId = entry.getKey();
                    long endTime = entry.getValue();

                    // isPlayerGraceActive already returns false once less than a whole second
                    // remains, because of integer division, so protection ends up to about a
                    // second before this check moves the player.
                    if (System.currentTimeMillis() > endTime) {
                        Player player = Bukkit.getPlayer(playerId);
                        if (player != null && player.isOnline()) {
                            player.sendTitle(
                                    ChatColor.RED + "Personal Grace Ended!",
                                    ChatColor.GOLD + "PVP is now enabled for you!",
                                    10,
                                    70,
                                    20
                            );
                            player.sendMessage(ChatColor.RED + "YOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!");
                            playSound(player, soundGraceEnd);
                        }

                        // Offline players are marked completed too, so they get no fresh personal
                        // grace when they next join.
                        personalGraceCompleted.add(playerId);
                        iterator.remove();
                    }
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    @Override
    public void onDisable() {
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }

        // Also removes the boss bar; onEnable builds a new one if the saved grace is still
        // running.
        cancelGraceTimer();
        // An inactive grace stores 0, which onEnable reads as no grace to restore.
        config.set("grace-end-time", graceActive ? graceEndTime : 0L);
        config.set("grace-active", graceActive);
        savePerPlayerGraceData();
        saveExtraLifeData();
        // One save writes the grace state, personal grace data and extra-life data together.
        saveConfig();
        getLogger().info("GracePlugin has been disabled!");
    }

    /**
     * Clearing each section before writing drops ids that were removed in memory, so the file
     * matches the maps exactly.
     */
    private void savePerPlayerGraceData() {
        config.set("player-grace-data", null);

        for (Map.Entry<UUID, Long> entry : playerGraceEndTimes.entrySet()) {
            config.set("player-grace-data." + entry.getKey().toString(), entry.getValue());
        }

        config.set("player-grace-completed", null);
        for (UUID uuid : personalGraceCompleted) {
            config.set("player-grace-completed." + uuid, true);
        }
    }

    /**
     * Writes both used and unused extra lives, so a false seeded on join is kept as well.
     */
    private void saveExtraLifeData() {
        config.set("extra-life-data", null);

        for (Map.Entry<UUID, Boolean> entry : playerUsedExtraLife.entrySet()) {
            config.set("extra-life-data." + entry.getKey().toString(), entry.getValue());
        }
    }

    private void loadPerPlayerGraceData() {
        playerGraceEndTimes.clear();
        personalGraceCompleted.clear();

        // Any key that is not a valid UUID makes UUID.fromString throw IllegalArgumentException;
        // that key is logged and skipped.
        if (config.contains("player-grace-data")) {
            ConfigurationSection playerGraceSection = config.getConfigurationSection("player-grace-data");
            if (playerGraceSection != null) {
                for (String uuidString : playerGraceSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        long endTime = playerGraceSection.getLong(uuidString);

                        // A personal grace that ended while the server was down counts as
                        // completed, as it would have while running.
                        if (endTime > System.currentTimeMillis()) {
                            playerGraceEndTimes.put(uuid, endTime);
                        } else {
                            personalGraceCompleted.add(uuid);
                        }
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in player-grace-data: " + uuidString);
                    }
                }
            }
        }

        // Ids saved as completed are merged with those found expired in the section above.
        if (config.contains("player-grace-completed")) {
            ConfigurationSection completedSection = config.getConfigurationSection("player-grace-completed");
            if (completedSection != null) {
                for (String uuidString : completedSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        personalGraceCompleted.add(uuid);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in player-grace-completed: " + uuidString);
                    }
                }
            }
        }

        // A stored true keeps a spent extra life across restarts; false or no entry leaves the
        // life available.
        playerUsedExtraLife.clear();
        if (config.contains("extra-life-data")) {
            ConfigurationSection extraLifeSection = config.getConfigurationSection("extra-life-data");
            if (extraLifeSection != null) {
                for (String uuidString : extraLifeSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        boolean usedExtraLife = extraLifeSection.getBoolean(uuidString);
                        playerUsedExtraLife.put(uuid, usedExtraLife);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in extra-life-data: " + uuidString);
                    }
                }
            }
        }
    }

    /**
     * Refreshes every setting field and the flag, sound, warning and world-flag tables from
     * config. It leaves the running grace, the per-player maps, grace.yml global flags and cached
     * messages alone; initializeMessages and loadGlobalFlags refresh those.
     */
    public void loadConfig() {
        // Re-reads the file from disk, so config values set in memory but not saved are dropped.
        reloadConfig();
        config = getConfig();

        // A reload during a running grace replaces graceDurationSeconds, which the boss bar uses
        // as its full-length value.
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300L);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120L);
        perPlayerGraceEnabled = config.getBoolean("per-player-grace-enabled", false);
        perPlayerGraceDuration = config.getLong("per-player-grace-duration", 300L);
        noDamageEverything = config.getBoolean("no-damage-everything", false);
        graceStartsFromJoin = config.getBoolean("grace-starts-from-join", false);
        extraLifeEnabled = config.getBoolean("extra-life-enabled", false);
        noHungerLoss = config.getBoolean("no-hunger-loss", false);

        deathbanReason = config.getString("deathban.banreason", "You have been eliminated!");
        deathbanDelay = config.getInt("deathban.ban-delay", 60);
        spectatorAfterDeath = config.getBoolean("deathban.spectator-after-death", true);
        deathbanTime = config.getLong("deathban.ban-time", 2629800L);
        deathbanIP = config.getBoolean("deathban.ban-ip", false);
        deathbanIgnorePermission = config.getBoolean("deathban.ignore-permission", false);

        loadDefaultFlags();
        loadSounds();
        loadWarningIntervals();
        loadWorldFlagDefaults();
    }

    /**
     * Every name in FLAG_NAMES gets an entry here, so the getOrDefault fallback of true elsewhere
     * is reached only for names outside that list.
     */
    private void loadDefaultFlags() {
        defaultFlagValues.clear();
        for (String flag : FLAG_NAMES) {
            boolean defaultValue = config.getBoolean("default-flags." + flag, true);
            defaultFlagValues.put(flag, defaultValue);
        }
    }

    /**
     * On first run the grace.yml bundled in the plugin jar is copied out; an existing file is left
     * as it is.
     */
    private void loadGraceYml() {
        graceYmlFile = new File(getDataFolder(), "grace.yml");
        if (!graceYmlFile.exists()) {
            saveResource("grace.yml", false);
        }
        graceYml = YamlConfiguration.loadConfiguration(graceYmlFile);
    }

    /**
     * Keys from grace.yml are lower-cased, and any listed flag they lack takes its default-flags
     * value. After this, every FLAG_NAMES entry is present, and extra keys from the file are kept.
     */
    public void loadGlobalFlags() {
        globalFlags.clear();

        if (graceYml.contains("global-flags")) {
            ConfigurationSection section = graceYml.getConfigurationSection("global-flags");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    globalFlags.put(key.toLowerCase(), section.getBoolean(key));
                }
            }
        }

        for (String flag : FLAG_NAMES) {
            if (!globalFlags.containsKey(flag.toLowerCase())) {
                globalFlags.put(flag.toLowerCase(), defaultFlagValues.getOrDefault(flag, true));
            }
        }
    }

    /**
     * A failed save is only logged; changes already applied in memory, such as a toggled flag,
     * stay in effect until the next load.
     */
    public void saveGraceYml() {
        try {
            graceYml.save(graceYmlFile);
        } catch (IOException e) {
            getLogger().severe("Could not save grace.yml!");
            e.printStackTrace();
        }
    }

    /**
     * getCommand returns null if grace is not declared in plugin.yml, and the calls below would
     * then throw during enabling.
     */
    private void registerEventsAndCommands() {
        getServer().getPluginManager().registerEvents(this, this);
        commandHandler = new CommandHandler(this);
        getCommand("grace").setExecutor(commandHandler);
        getCommand("grace").setTabCompleter(commandHandler);
    }

    /**
     * Caches each message with & codes already translated. loadConfig does not call this, so
     * message changes apply only after this runs again.
     */
    public void initializeMessages() {
        graceEndTitle = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-title", "&4Grace Period Ended!"));
        graceEndSubtitle = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-subtitle", "&ePVP is now enabled!"));
        graceEndMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-message", "&cGrace period has ended! PVP is now enabled."));
        pvpDisabledMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.pvp-disabled-message", "&cPVP is disabled!"));
        graceActiveAlreadyMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-active-already", "&cGrace period is already active!"));
        noPermissionMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.no-permission", "&cYou don't have permission to use this command!"));
        graceStartedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-started", "&aGrace period started for %time%!"));
        configReloadedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.config-reloaded", "&aGrace plugin config reloaded!"));
        graceStoppedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-stopped", "&cGrace period has been stopped!"));
    }

    /**
     * A missing or non-boolean grace-enabled counts as false, so a world not listed under worlds
     * is never protected by the world-wide grace.
     */
    public boolean isGraceEnabledForWorld(String worldName) {
        return config.getBoolean("worlds." + worldName + ".grace-enabled", false);
    }

    /**
     * Falls back to the current graceDurationSeconds, which extend or loadConfig may have changed.
     */
    public long getGraceDurationForWorld(String worldName) {
        return config.getLong("worlds." + worldName + ".duration", graceDurationSeconds);
    }

    /**
     * Needs three things: a started grace, an end time not yet passed, and a world that opted in.
     * A paused grace still stops counting here once the clock passes graceEndTime. The world name
     * goes into the config path as-is, unlike the lower-cased world flag table.
     */
    public boolean isGraceActiveForWorld(World world) {
        if (!graceActive) {
            return false;
        }
        if (System.currentTimeMillis() > graceEndTime) {
            return false;
        }
        return isGraceEnabledForWorld(world.getName());
    }

    /**
     * With either per-player mode on, only the player's own timer counts and the world-wide grace
     * is ignored; otherwise only the world grace counts.
     */
    public boolean isGraceActiveForPlayer(Player player) {
        if (!perPlayerGraceEnabled && !graceStartsFromJoin) {
            return isGraceActiveForWorld(player.getWorld());
        }
        return isPlayerGraceActive(player);
    }

    /**
     * Once loadGlobalFlags has run, every listed flag has an entry, so the nested default serves
     * other names only.
     */
    public boolean isGlobalFlagEnabled(String flag) {
        return globalFlags.getOrDefault(flag.toLowerCase(), defaultFlagValues.getOrDefault(flag.toLowerCase(), true));
    }

    /**
     * Skips regions and global flags: it checks the world's flags section first, then
     * default-flags, then true.
     */
    public boolean getWorldFlagDefault(String worldName, String flag) {
        Map<String, Boolean> worldFlags = worldFlagDefaults.get(worldName.toLowerCase());
        if (worldFlags != null && worldFlags.containsKey(flag.toLowerCase())) {
            return worldFlags.get(flag.toLowerCase());
        }
        return defaultFlagValues.getOrDefault(flag.toLowerCase(), true);
    }

    /**
     * Scans regions in grace.yml key order, and the first region that contains the location and
     * sets this flag wins. A containing region without the flag does not stop the search. Bounds
     * are inclusive block coordinates and must already be ordered min to max; missing coordinates
     * read as 0. Example: min 0,60,0 and max 10,70,10 contain block 10,70,10 but not 11,70,10.
     */
    public Optional<Boolean> getRegionFlagValue(Location loc, String flag) {
        if (graceYml == null || !graceYml.contains("regions")) {
            return Optional.empty();
        }

        ConfigurationSection regions = graceYml.getConfigurationSection("regions");
        if (regions == null) {
            return Optional.empty();
        }

        for (String regionName : regions.getKeys(false)) {
            String basePath = "regions." + regionName;
            String worldName = graceYml.getString(basePath + ".world");

            // World names are compared case-sensitively here, unlike the lower-cased world flag
            // table.
            if (worldName == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) {
                continue;
            }

            int minX = graceYml.getInt(basePath + ".min.x");
            int minY = graceYml.getInt(basePath + ".min.y");
            int minZ = graceYml.getInt(basePath + ".min.z");
            int maxX = graceYml.getInt(basePath + ".max.x");
            int maxY = graceYml.getInt(basePath + ".max.y");
            int maxZ = graceYml.getInt(basePath + ".max.z");

            if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX &&
                    loc.getBlockY() >= minY && loc.getBlockY() <= maxY &&
                    loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ) {
                // Flag keys inside a region must be lower case to be found, because the path is
                // built from the lower-cased name.
                String flagPath = basePath + ".flags." + flag.toLowerCase();
                if (graceYml.contains(flagPath)) {
                    return Optional.of(graceYml.getBoolean(flagPath));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Resolution order is region, then the world's flags section, then global flags, which fall
     * back to default-flags and finally true. Example: a region with allow-pvp false overrides a
     * world that sets it to true.
     */
    private boolean isFlagEnabled(Location loc, String flag) {
        Optional<Boolean> regionFlag = getRegionFlagValue(loc, flag);
        if (regionFlag.isPresent()) {
            return regionFlag.get();
        }

        if (loc.getWorld() != null) {
            Map<String, Boolean> worldFlags = worldFlagDefaults.get(loc.getWorld().getName().toLowerCase());
            if (worldFlags != null && worldFlags.containsKey(flag.toLowerCase())) {
                return worldFlags.get(flag.toLowerCase());
            }
        }

        return isGlobalFlagEnabled(flag);
    }

    /**
     * Uses the same scan as getRegionFlagValue but returns the first containing region whatever
     * its flags. Where regions overlap, it can name a different region from the one whose flag
     * applied; it returns none when no region contains the player.
     */
    public String getPlayerCurrentRegion(Player player) {
        Location loc = player.getLocation();
        if (graceYml == null || !graceYml.contains("regions")) {
            return "none";
        }

        ConfigurationSection regions = graceYml.getConfigurationSection("regions");
        if (regions == null) {
            return "none";
        }

        for (String regionName : regions.getKeys(false)) {
            String basePath = "regions." + regionName;
            String worldName = graceYml.getString(basePath + ".world");

            if (worldName == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) {
                continue;
            }

            int minX = graceYml.getInt(basePath + ".min.x");
            int minY = graceYml.getInt(basePath + ".min.y");
            int minZ = graceYml.getInt(basePath + ".min.z");
            int maxX = graceYml.getInt(basePath + ".max.x");
            int maxY = graceYml.getInt(basePath + ".max.y");
            int maxZ = graceYml.getInt(basePath + ".max.z");

            if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX &&
                    loc.getBlockY() >= minY && loc.getBlockY() <= maxY &&
                    loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ) {
                return regionName;
            }
        }

        return "none";
    }

    /**
     * Plays at the player's own position, using the volume and pitch read from config.
     */
    private void playSound(Player player, Sound sound) {
        if (sound != null) {
            player.playSound(player.getLocation(), sound, soundVolume, soundPitch);
        }
    }

    private void playSoundAll(Sound sound) {
        if (sound != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                playSound(player, sound);
            }
        }
    }

    /**
     * Runs at HIGH priority and skips events earlier listeners have cancelled. Checks go in order:
     * total protection, the pvp flag, personal grace, world grace, then mob damage. Each check
     * that cancels returns at once.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Non-living targets, such as item frames or dropped items, are left alone.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Entity damagerEntity = event.getDamager();
        Entity damagedEntity = event.getEntity();

        // A projectile counts as its shooter when the shooter is an entity, so a player's arrow
        // counts as PvP. Dispenser shots keep the projectile as the damager.
        if (damagerEntity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damagerEntity = shooter;
        }

        // noDamageEverything cancels silently, before any flag check or message.
        if (noDamageEverything && damagedEntity instanceof Player player) {
            if (isGraceActiveForPlayer(player)) {
                event.setCancelled(true);
                return;
            }
        }

        if (damagerEntity instanceof Player damager && damagedEntity instanceof Player damaged) {
            // The flag is read at the victim's location, so an attacker standing outside a no-pvp
            // region still cannot hit a player inside it.
            if (!isFlagEnabled(damagedEntity.getLocation(), "allow-pvp")) {
                event.setCancelled(true);
                sendCooldownMessage(damager, pvpDisabledMessage, true);
                return;
            }

            // A hit is blocked if either player is protected, so a protected player cannot attack
            // others either.
            if (perPlayerGraceEnabled || graceStartsFromJoin) {
                boolean damagerHasGrace = isPlayerGraceActive(damager);
                boolean damagedHasGrace = isPlayerGraceActive(damaged);

                if (damagerHasGrace || damagedHasGrace) {
                    event.setCancelled(true);
                    sendCooldownMessage(damager, ChatColor.RED + "PVP is disabled during personal grace period!", true);
                    return;
                }
            }

            // Reached only with both per-player modes off, because personal grace takes the place
            // of world grace above.
            if (!perPlayerGraceEnabled && !graceStartsFromJoin && isGraceActiveForWorld(damagedEntity.getWorld())) {
                event.setCancelled(true);
                sendCooldownMessage(damager, ChatColor.RED + "PVP is disabled during grace period!", true);
                return;
            }
        }

        // A player hitting a non-player; the mob-damage flag is read at the target's location.
        if (damagerEntity instanceof Player damager && !(damagedEntity instanceof Player)) {
            if (!isFlagEnabled(damagedEntity.getLocation(), "allow-mob-damage")) {
                event.setCancelled(true);
                sendCooldownMessage(damager, ChatColor.RED + "Mob damage is disabled here.", true);
            }
        }
    }

    /**
     * Bukkit also delivers EntityDamageByEntityEvent to this handler. So a player under personal
     * grace takes no damage of any kind, and allow-player-damage false at a player's spot blocks
     * mob hits as well as falls and fire.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();

        if (entity instanceof Player player) {
            if (noDamageEverything) {
                if (isGraceActiveForPlayer(player)) {
                    event.setCancelled(true);
                    return;
                }
            }

            // In per-player modes a running personal grace stops all damage, whether or not
            // noDamageEverything is set.
            if (perPlayerGraceEnabled || graceStartsFromJoin) {
                if (isPlayerGraceActive(player)) {
                    event.setCancelled(true);
                    return;
                }
            }

            if (!isFlagEnabled(entity.getLocation(), "allow-player-damage")) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Spawns with reason CUSTOM, which plugins use, bypass the mob-spawning flag.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }

        if (!isFlagEnabled(event.getLocation(), "allow-mob-spawning")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The flag is read at the block, not the player, so reaching into a protected region from
        // outside is blocked too.
        if (!isFlagEnabled(event.getBlock().getLocation(), "allow-block-breaking")) {
            event.setCancelled(true);
            sendCooldownMessage(event.getPlayer(), ChatColor.RED + "Block breaking is disabled here.", true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isFlagEnabled(event.getBlock().getLocation(), "allow-block-placing")) {
            event.setCancelled(true);
            sendCooldownMessage(event.getPlayer(), ChatColor.RED + "Block placing is disabled here.", true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!isFlagEnabled(event.getPlayer().getLocation(), "allow-item-drop")) {
            event.setCancelled(true);
            sendCooldownMessage(event.getPlayer(), ChatColor.RED + "You cannot drop items here.", true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Only players are checked; mobs picking up items are not affected by the flag.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        if (!isFlagEnabled(event.getEntity().getLocation(), "allow-item-pickup")) {
            event.setCancelled(true);
        }
    }

    /**
     * The flag gates only commands on blocked-commands. With allow-commands true everything
     * passes; with it false, only listed commands are stopped. Example: /minecraft:TP x normalises
     * to tp, which a list entry of /tp or essentials:tp matches.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String command = normalizeCommand(event.getMessage());

        // A bare slash normalises to an empty string and is left to the server.
        if (command.isEmpty()) {
            return;
        }

        boolean commandsAllowed = isFlagEnabled(player.getLocation(), "allow-commands");
        if (!commandsAllowed && isCommandBlocked(command)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use that command here.");
            playSound(player, soundActionBlocked);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        // Only cancels while the player is protected under the current mode's rules.
        if (noHungerLoss && event.getEntity() instanceof Player player && isGraceActiveForPlayer(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Flight is re-checked at the join position, so flight granted in an allow-flight area is
        // removed if the flag no longer allows it there.
        handleFlight(player);

        // A personal grace starts only for players with neither a running timer nor a completed
        // one, which in practice means their first join under these modes. startPerPlayerGrace
        // repeats the same check.
        if ((perPlayerGraceEnabled || graceStartsFromJoin) && !playerGraceEndTimes.containsKey(player.getUniqueId()) && !personalGraceCompleted.contains(player.getUniqueId())) {
            startPerPlayerGrace(player);
            player.sendMessage(ChatColor.GOLD + "Personal grace period started! Time: " + formatTime(perPlayerGraceDuration));
        }

        if (!perPlayerGraceEnabled && !graceStartsFromJoin && isGraceActiveForWorld(player.getWorld())) {
            // Whole seconds; with less than one second left this gives 0 and nothing is printed.
            long remaining = (graceEndTime - System.currentTimeMillis()) / 1000;
            if (remaining > 0) {
                player.sendMessage(ChatColor.GOLD + "Grace period is active! Time remaining: " + formatTime(remaining));
            }
        }

        // Runs after the start above, so a new player sees two messages. With a 300-second
        // duration, the first reads 5 minute(s) and 0 second(s), and the second usually reads 4
        // minute(s) and 59 second(s), because a few milliseconds have passed.
        if (perPlayerGraceEnabled || graceStartsFromJoin) {
            long playerGraceRemaining = getPlayerGraceRemaining(player);
            if (playerGraceRemaining > 0) {
                player.sendMessage(ChatColor.GOLD + "Personal grace period is active! Time remaining: " + formatTime(playerGraceRemaining));
            }
        }

        // A player joining mid-grace is added to the existing bar.
        if (bossBar != null) {
            bossBar.addPlayer(player);
        }

        // Seeds false only for unseen ids; a stored true is kept, so rejoining does not restore a
        // spent extra life.
        if (extraLifeEnabled && !playerUsedExtraLife.containsKey(player.getUniqueId())) {
            playerUsedExtraLife.put(player.getUniqueId(), false);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (bossBar != null) {
            bossBar.removePlayer(event.getPlayer());
        }
    }

    /**
     * Skips moves within the same block, such as turning the head, so flight is only re-checked
     * when the player enters a new block.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        handleFlight(event.getPlayer());
    }

    /**
     * A protected death has two outcomes: the first death with extra lives on is undone, and any
     * other is deathbanned after deathbanDelay. Deaths outside grace are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        // Protection is sampled at the moment of death, so the ban still goes ahead if grace ends
        // during the delay.
        boolean playerHasGrace = isGraceActiveForPlayer(player);

        if (extraLifeEnabled && playerHasGrace) {
            boolean hasUsedExtraLife = playerUsedExtraLife.getOrDefault(playerId, false);

            if (!hasUsedExtraLife) {
                // A null message removes the death broadcast. Inventory and levels are kept and
                // nothing drops, so the revived player loses nothing.
                event.setDeathMessage(null);
                event.setKeepInventory(true);
                event.getDrops().clear();
                event.setKeepLevel(true);
                event.setDroppedExp(0);

                // Respawn runs one tick after the death event. The life is marked used only once
                // the player is respawned, so a player who leaves in that tick keeps it.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (player.isOnline()) {
                            player.spigot().respawn();
                            player.setHealth(player.getMaxHealth());
                            player.setFoodLevel(20);
                            player.setSaturation(20);
                            playerUsedExtraLife.put(playerId, true);
                            player.sendMessage(ChatColor.GOLD + "You used your extra life! Be more careful next time!");

                            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                                if (!onlinePlayer.equals(player)) {
                                    onlinePlayer.sendMessage(ChatColor.YELLOW + player.getName() + " used their extra life during the grace period!");
                                }
                            }
                        }
                    }
                }.runTaskLater(this, 1L);

                return;
            }
        }

        if (playerHasGrace) {
            // The permission bypass only applies while deathban.ignore-permission is true.
            if (deathbanIgnorePermission && player.hasPermission("grace.deathban.ignore")) {
                return;
            }

            // Name and address are captured now because the player may have left by the time the
            // delayed task runs.
            String playerName = player.getName();
            String playerIP = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null;

            // deathbanDelay is in seconds; the default 60 becomes 1200 ticks, about one minute.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Date unbanDate = null;
                    // The unban time counts from when this task runs, not from the death; for
                    // example, ban-time 86400 lifts the ban a day later. Zero or less passes a
                    // null date, which Bukkit ban lists treat as permanent.
                    if (deathbanTime > 0) {
                        unbanDate = new Date(System.currentTimeMillis() + deathbanTime * 1000L);
                    }

                    // The IP ban, when enabled, ends with the name ban.
                    if (deathbanIP && playerIP != null) {
                        Bukkit.getBanList(BanList.Type.IP).addBan(playerIP, deathbanReason, unbanDate, null);
                    }

                    Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, deathbanReason, unbanDate, null);

                    Player onlinePlayer = Bukkit.getPlayer(playerId);
                    if (onlinePlayer != null && onlinePlayer.isOnline()) {
                        // In spectator mode the player is moved to spectator and kicked 100 ticks,
                        // about five seconds, later; otherwise the kick is immediate.
                        if (spectatorAfterDeath) {
                            onlinePlayer.setGameMode(GameMode.SPECTATOR);

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    if (onlinePlayer.isOnline()) {
                                        onlinePlayer.kickPlayer(deathbanReason);
                                    }
                                }
                            }.runTaskLater(GracePlugin.this, 100L);
                        } else {
                            onlinePlayer.kickPlayer(deathbanReason);
                        }
                    }

                    // Broadcast whether or not the player was still online.
                    Bukkit.broadcastMessage(ChatColor.RED + playerName + " was deathbanned: " + deathbanReason);
                }
            }.runTaskLater(this, deathbanDelay * 20L);
        }
    }

    /**
     * Acts only for holders of grace.tools who right-click a block with a named selector, and then
     * cancels the event so the tool's normal use on the block does not happen.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("grace.tools")) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null || !isPluginTool(item)) {
            return;
        }

        // Matching the action name keeps only RIGHT_CLICK_BLOCK; left clicks and clicks in the air
        // are ignored.
        if (!event.getAction().toString().contains("RIGHT_CLICK_BLOCK") || event.getClickedBlock() == null) {
            return;
        }

        Location clickedLoc = event.getClickedBlock().getLocation();
        UUID uuid = player.getUniqueId();

        // getOrDefault returns the stored array itself, so setting one corner keeps the other one
        // already chosen.
        Location[] corners = regionSelections.getOrDefault(uuid, new Location[2]);

        if (item.isSimilar(woodenPickaxe)) {
            corners[0] = clickedLoc;
            player.sendMessage(ChatColor.GREEN + "Selected corner 1 at " + formatLocation(clickedLoc));
        } else if (item.isSimilar(woodenShovel)) {
            corners[1] = clickedLoc;
            player.sendMessage(ChatColor.GREEN + "Selected corner 2 at " + formatLocation(clickedLoc));
        }

        regionSelections.put(uuid, corners);
        event.setCancelled(true);
    }

    /**
     * Every click in either menu view is cancelled, including clicks in the player's own inventory
     * below, so items cannot be moved in or out.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String title = event.getView().getTitle();
        if (!ADMIN_GUI_TITLE.equals(title) && !FLAG_GUI_TITLE.equals(title)) {
            return;
        }

        event.setCancelled(true);

        // Only clicks in the top menu trigger actions; the cancel above has already covered
        // everything else.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        if (ADMIN_GUI_TITLE.equals(title)) {
            handleAdminPanelClick(player, event.getSlot());
        } else {
            handleFlagPanelClick(player, event.getSlot());
        }
    }

    /**
     * 45 slots, five rows; the slot numbers used here must match the cases in
     * handleAdminPanelClick. The status item is a snapshot taken at opening and does not update
     * while open.
     */
    public void openAdminPanel(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 45, ADMIN_GUI_TITLE);

        inventory.setItem(10, createMenuItem(Material.LIME_CONCRETE, ChatColor.GREEN + "Start Grace", ChatColor.GRAY + "Start grace using configured settings."));
        // The label reflects gracePaused when opened; handleAdminPanelClick reads gracePaused
        // again at click time.
        inventory.setItem(11, createMenuItem(Material.CLOCK, ChatColor.YELLOW + (gracePaused ? "Resume Grace" : "Pause Grace"), ChatColor.GRAY + "Toggle the current grace timer."));
        inventory.setItem(12, createMenuItem(Material.RED_CONCRETE, ChatColor.RED + "Stop Grace", ChatColor.GRAY + "Force grace to end immediately."));
        inventory.setItem(13, createMenuItem(Material.LIME_DYE, ChatColor.GREEN + "Extend +60s", ChatColor.GRAY + "Add 60 seconds to active grace."));
        inventory.setItem(14, createMenuItem(Material.ORANGE_DYE, ChatColor.GOLD + "Reduce -60s", ChatColor.GRAY + "Remove 60 seconds from active grace."));
        inventory.setItem(15, createMenuItem(Material.COMPARATOR, ChatColor.AQUA + "Global Flag Panel", ChatColor.GRAY + "Open global protection flag toggles."));
        inventory.setItem(16, createMenuItem(Material.BOOK, ChatColor.BLUE + "Reload Settings", ChatColor.GRAY + "Reload current configuration files."));

        // Clamped at zero, so an idle grace with graceEndTime 0 shows 0 second(s) instead of a
        // large negative number.
        long remaining = Math.max(0L, (graceEndTime - System.currentTimeMillis()) / 1000);
        inventory.setItem(22, createMenuItem(
                Material.PAPER,
                ChatColor.GOLD + "Current Status",
                ChatColor.GRAY + "Active: " + (graceActive ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"),
                ChatColor.GRAY + "Paused: " + (gracePaused ? ChatColor.YELLOW + "Yes" : ChatColor.GREEN + "No"),
                ChatColor.GRAY + "Remaining: " + ChatColor.WHITE + formatTime(remaining)
        ));

        inventory.setItem(31, createMenuItem(Material.BARRIER, ChatColor.RED + "Close"));
        player.openInventory(inventory);
    }

    private void openFlagPanel(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 45, FLAG_GUI_TITLE);

        // The loop stops at the shorter of the two lists; both hold ten entries, so every flag
        // gets a slot.
        for (int i = 0; i < FLAG_NAMES.size() && i < FLAG_PANEL_SLOTS.length; i++) {
            String flag = FLAG_NAMES.get(i);
            boolean enabled = isGlobalFlagEnabled(flag);
            Material material = enabled ? Material.LIME_WOOL : Material.RED_WOOL;
            String valueText = enabled ? ChatColor.GREEN + "ALLOWED" : ChatColor.RED + "BLOCKED";

            inventory.setItem(
                    FLAG_PANEL_SLOTS[i],
                    createMenuItem(
                            material,
                            ChatColor.YELLOW + flag,
                            ChatColor.GRAY + "Current: " + valueText,
                            ChatColor.GRAY + "Click to toggle."
                    )
            );
        }

        inventory.setItem(31, createMenuItem(Material.ARROW, ChatColor.YELLOW + "Back"));
        player.openInventory(inventory);
    }

    /**
     * Actions run as the player's own /grace subcommands, so whatever checks the command executor
     * applies to typed commands also apply here.
     */
    private void handleAdminPanelClick(Player player, int slot) {
        switch (slot) {
            case 10 -> {
                player.closeInventory();
                player.performCommand("grace start");
            }
            case 11 -> {
                player.closeInventory();
                player.performCommand(gracePaused ? "grace resume" : "grace pause");
            }
            case 12 -> {
                player.closeInventory();
                player.performCommand("grace stop");
            }
            case 13 -> {
                player.closeInventory();
                player.performCommand("grace extend 60");
            }
            case 14 -> {
                player.closeInventory();
                player.performCommand("grace reduce 60");
            }
            case 15 -> {
                // openInventory replaces the admin view with the flag panel; the admin menu is not
                // closed first.
                if (!player.hasPermission("grace.globalflag")) {
                    player.sendMessage(noPermissionMessage);
                    return;
                }
                openFlagPanel(player);
            }
            case 16 -> {
                player.closeInventory();
                player.performCommand("grace reload");
            }
            case 31 -> player.closeInventory();
            default -> {
            }
        }
    }

    /**
     * Back at slot 31 needs no permission; toggles need grace.globalflag. Example: slot 12 is
     * index 2 in FLAG_PANEL_SLOTS, so it toggles allow-block-placing.
     */
    private void handleFlagPanelClick(Player player, int slot) {
        if (slot == 31) {
            openAdminPanel(player);
            return;
        }

        if (!player.hasPermission("grace.globalflag")) {
            player.sendMessage(noPermissionMessage);
            return;
        }

        int flagIndex = -1;
        for (int i = 0; i < FLAG_PANEL_SLOTS.length; i++) {
            if (FLAG_PANEL_SLOTS[i] == slot) {
                flagIndex = i;
                break;
            }
        }

        // Clicks on slots outside FLAG_PANEL_SLOTS give index -1 and are ignored.
        if (flagIndex < 0 || flagIndex >= FLAG_NAMES.size()) {
            return;
        }

        String flag = FLAG_NAMES.get(flagIndex);
        // Flips the effective global value only; a region or world override still wins where it
        // applies, so the change may not show there.
        boolean newValue = !isGlobalFlagEnabled(flag);
        // Memory, then grace.yml, then the panel are updated in that order; reopening redraws the
        // wool colours.
        globalFlags.put(flag, newValue);
        graceYml.set("global-flags." + flag, newValue);
        saveGraceYml();

        player.sendMessage(ChatColor.GREEN + "Global flag '" + ChatColor.YELLOW + flag + ChatColor.GREEN + "' set to " + (newValue ? ChatColor.GREEN + "true" : ChatColor.RED + "false") + ChatColor.GREEN + ".");
        openFlagPanel(player);
    }

    /**
     * Lore is set only when at least one line is given; the display name is used as passed, colour
     * codes included.
     */
    private ItemStack createMenuItem(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (loreLines != null && loreLines.length > 0) {
                meta.setLore(Arrays.asList(loreLines));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Matches on material plus the exact display name, colour codes included; lore and other meta
     * are not compared.
     */
    private boolean isPluginTool(ItemStack item) {
        if (item == null || !item.hasItemMeta() || item.getItemMeta() == null) {
            return false;
        }

        String displayName = item.getItemMeta().getDisplayName();
        if (displayName == null) {
            return false;
        }

        if (item.getType() == Material.WOODEN_PICKAXE) {
            return displayName.equals(woodenPickaxe.getItemMeta().getDisplayName());
        }

        if (item.getType() == Material.WOODEN_SHOVEL) {
            return displayName.equals(woodenShovel.getItemMeta().getDisplayName());
        }

        return false;
    }

    /**
     * Example: "  /Essentials:TP bob" becomes "essentials:tp bob", then "essentials:tp", then
     * "tp". lastIndexOf means "a:b:c" gives "c", and a trailing colon, as in "tp:", is kept
     * because the remainder would be empty.
     */
    private String normalizeCommand(String commandInput) {
        if (commandInput == null) {
            return "";
        }

        String normalized = commandInput.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        int firstSpace = normalized.indexOf(' ');
        if (firstSpace >= 0) {
            normalized = normalized.substring(0, firstSpace);
        }

        int namespaceSeparator = normalized.lastIndexOf(':');
        if (namespaceSeparator >= 0 && namespaceSeparator < normalized.length() - 1) {
            normalized = normalized.substring(namespaceSeparator + 1);
        }

        return normalized;
    }

    /**
     * Reads the list from the in-memory config on each call, so a config reload applies it at
     * once. Entries pass through normalizeCommand too, so minecraft:tp and /tp both block tp.
     */
    private boolean isCommandBlocked(String normalizedCommand) {
        for (String blocked : config.getStringList("blocked-commands")) {
            if (normalizedCommand.equals(normalizeCommand(blocked))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows at most one message per player every 3 seconds, across all blocked-action types, and
     * a suppressed message also skips its sound. Example: messages at 0 ms and 2500 ms only send
     * the first; one at 3100 ms is sent.
     */
    private void sendCooldownMessage(Player player, String message, boolean playBlockedSound) {
        long currentTime = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();

        if (!lastMessageTime.containsKey(uuid) || currentTime - lastMessageTime.get(uuid) > 3000) {
            player.sendMessage(message);

            if (playBlockedSound) {
                playSound(player, soundActionBlocked);
            }

            lastMessageTime.put(uuid, currentTime);
        }
    }

    /**
     * Does nothing for a player who already has a timer or a completed one. The end time is fixed
     * at start, so a later change to per-player-grace-duration affects only new timers; 300
     * seconds puts the end 300000 ms ahead.
     */
    public void startPerPlayerGrace(Player player) {
        UUID playerId = player.getUniqueId();
        if (!playerGraceEndTimes.containsKey(playerId) && !personalGraceCompleted.contains(playerId)) {
            long endTime = System.currentTimeMillis() + (perPlayerGraceDuration * 1000L);
            playerGraceEndTimes.put(playerId, endTime);
        }
    }

    /**
     * Whole seconds rounded down: 1999 ms left gives 1, and under 1000 ms gives 0.
     */
    public long getPlayerGraceRemaining(Player player) {
        UUID playerId = player.getUniqueId();
        if (!playerGraceEndTimes.containsKey(playerId)) {
            return 0L;
        }

        long endTime = playerGraceEndTimes.get(playerId);
        long remaining = (endTime - System.currentTimeMillis()) / 1000;
        return Math.max(0L, remaining);
    }

    public boolean isPlayerGraceActive(Player player) {
        return getPlayerGraceRemaining(player) > 0L;
    }

    /**
     * Creative and spectator players are skipped, leaving their game-mode flight untouched.
     * setAllowFlight is called only on a change, and a player in the air who loses permission is
     * taken out of flight.
     */
    private void handleFlight(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        boolean canFly = isFlagEnabled(player.getLocation(), "allow-flight");
        if (canFly != player.getAllowFlight()) {
            player.setAllowFlight(canFly);
            if (!canFly && player.isFlying()) {
                player.setFlying(false);
            }
        }
    }

    /**
     * Starts from scratch even if a grace is already running: the end time, warnings, timer and
     * boss bar are all replaced.
     */
    public void startGracePeriod(CommandSender sender, World world, long durationSeconds) {
        graceActive = true;
        graceDurationSeconds = durationSeconds;
        graceEndTime = System.currentTimeMillis() + durationSeconds * 1000L;
        gracePaused = false;
        warningsSent.clear();
        // Sets previousTimeLeft to the full duration plus one, so a threshold equal to the
        // duration fires on the first tick. Example: a 300-second grace with a 300 warning starts
        // with previous 301, then sees 299 on the next tick, crossing 300.
        refreshWarningState();

        startGraceTimer();
        String formattedTime = formatTime(graceDurationSeconds);
        String broadcastMessage = graceStartedMessage.replace("%time%", formattedTime);
        Bukkit.broadcastMessage(broadcastMessage);
        playSoundAll(soundGraceStart);

        // Saved at once so that onEnable can restore the grace after a restart.
        config.set("grace-end-time", graceEndTime);
        config.set("grace-active", graceActive);
        saveConfig();

        // The old bar is emptied before its reference is replaced, so no player keeps a bar that
        // nothing updates.
        if (bossBar != null) {
            bossBar.removeAll();
        }
        bossBar = Bukkit.createBossBar(getBossBarTitle(), BarColor.RED, BarStyle.SOLID);
        for (Player player : Bukkit.getOnlinePlayers()) {
            bossBar.addPlayer(player);
        }
        bossBar.setProgress(1.0);
    }

    /**
     * Sends the stop title and the configured stop message, not the end title or end message;
     * personal grace timers are untouched.
     */
    public void stopGracePeriod() {
        graceActive = false;
        graceEndTime = 0L;
        gracePaused = false;
        previousTimeLeft = 0L;
        cancelGraceTimer();

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.RED + "Grace Stopped!", ChatColor.GOLD + "PVP is now enabled!", 10, 70, 20);
            player.sendMessage(graceStoppedMessage);
        }

        playSoundAll(soundGraceEnd);
        config.set("grace-active", false);
        config.set("grace-end-time", 0);
        saveConfig();
    }

    /**
     * Adds to both the end time and the total duration, so the bar stays proportional. Example:
     * 100 of 300 seconds left, then extend 60, gives 160 of 360. Has no effect while no grace is
     * active.
     */
    public void extendGracePeriod(long additionalSeconds) {
        if (graceActive) {
            graceEndTime += additionalSeconds * 1000L;
            graceDurationSeconds += additionalSeconds;
            refreshWarningState();
            config.set("grace-end-time", graceEndTime);
            saveConfig();
        }
    }

    /**
     * If the cut reaches or passes the current time, grace ends at once with the normal end
     * announcements. graceDurationSeconds is unchanged, so the bar drops to a smaller fraction.
     * Example: 200 of 300 left, reduce 60, shows 140 of 300.
     */
    public void reduceGracePeriod(long reduceSeconds) {
        if (graceActive) {
            long newEndTime = graceEndTime - reduceSeconds * 1000L;
            if (newEndTime <= System.currentTimeMillis()) {
                endGracePeriod();
            } else {
                graceEndTime = newEndTime;
                refreshWarningState();
                config.set("grace-end-time", graceEndTime);
                saveConfig();
            }
        }
    }

    /**
     * Cancels any earlier task first, so only one tracked countdown runs. The new task runs every
     * 20 ticks, starting on the next tick.
     */
    public void startGraceTimer() {
        cancelGraceTaskOnly();
        graceTimer = new BukkitRunnable() {
            @Override
            public void run() {
                // While paused, the task keeps running but does nothing, so warnings, bar updates
                // and end detection all wait.
                if (gracePaused) {
                    return;
                }

                long timeLeft = (graceEndTime - System.currentTimeMillis()) / 1000;

                // endGracePeriod nulls graceTimer through cancelGraceTimer, and cancel() then
                // stops this runnable itself.
                if (timeLeft <= 0) {
                    endGracePeriod();
                    cancel();
                } else {
                    for (Map.Entry<Long, String> entry : warningIntervals.entrySet()) {
                        long warningTime = entry.getKey();
                        // Fires when the previous count was above the threshold, the current one
                        // is at or below it, and it has not been sent. Example: threshold 60 fires
                        // when the count goes from 61 to 60.
                        if (previousTimeLeft > warningTime
                                && timeLeft <= warningTime
                                && !warningsSent.contains(warningTime)) {
                            String message = entry.getValue().replace("%time%", formatTime(timeLeft));
                            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
                            playSoundAll(soundWarning);
                            warningsSent.add(warningTime);
                        }
                    }

                    previousTimeLeft = timeLeft;

                    if (bossBar != null) {
                        // Progress is remaining over total, clamped to 0 to 1; for example, 90 of
                        // 300 seconds shows 0.3. The clamp keeps setProgress within its allowed
                        // range when timeLeft exceeds graceDurationSeconds, such as after a reload
                        // lowers that setting.
                        bossBar.setProgress(Math.max(0.0, Math.min(1.0, (double) timeLeft / graceDurationSeconds)));
                        bossBar.setTitle(getBossBarTitle());
                    }
                }
            }
        };
        graceTimer.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Sets previousTimeLeft one above the current whole seconds remaining, and forgets sent
     * thresholds greater than that remaining count. Thresholds at or below it keep their sent
     * mark.
     */
    public void refreshWarningState() {
        long remaining = Math.max(0L, (graceEndTime - System.currentTimeMillis()) / 1000);
        previousTimeLeft = remaining + 1L;
        warningsSent.removeIf(warningTime -> warningTime > remaining);
    }

    private String getBossBarTitle() {
        // In either per-player mode the title is fixed text, even while a world-wide grace counts
        // down.
        if (perPlayerGraceEnabled || graceStartsFromJoin) {
            return ChatColor.RED + "Per-Player Grace Active";
        }

        if (gracePaused) {
            return ChatColor.YELLOW + "Grace Period Paused";
        }

        long timeLeft = (graceEndTime - System.currentTimeMillis()) / 1000;
        if (graceActive && timeLeft > 0) {
            return ChatColor.RED + "Grace Period Ends In: " + formatTime(timeLeft);
        }

        // Reached when not paused and either grace is inactive or its time is up.
        return ChatColor.RED + "Grace Period Active";
    }

    /**
     * Stops only the countdown task and keeps the boss bar; cancelGraceTimer also removes the bar.
     */
    public void cancelGraceTaskOnly() {
        if (graceTimer != null) {
            graceTimer.cancel();
            graceTimer = null;
        }
    }

    public void cancelGraceTimer() {
        cancelGraceTaskOnly();
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    }

    /**
     * The natural end, reached from the timer or from a reduce past the current time. It clears
     * state, removes the bar, announces to everyone and saves.
     */
    private void endGracePeriod() {
        graceActive = false;
        graceEndTime = 0L;
        previousTimeLeft = 0L;
        cancelGraceTimer();

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(graceEndTitle, graceEndSubtitle, 10, 70, 20);
            player.sendMessage(ChatColor.RED + "GRACE IS OVER! PVP IS ENABLED!");
        }

        playSoundAll(soundGraceEnd);
        Bukkit.broadcastMessage(graceEndMessage);

        config.set("grace-active", false);
        config.set("grace-end-time", 0);
        saveConfig();
    }

    /**
     * Example: 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds,
     * so "1 hour(s), 2 minute(s), 5 second(s)". 59 gives "59 second(s)", and negative input gives
     * "0 second(s)".
     */
    public String formatTime(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }

        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(hours);
        long remainingSeconds = seconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        if (hours > 0) {
            return String.format("%d hour(s), %d minute(s), %d second(s)", hours, minutes, remainingSeconds);
        }
        if (minutes > 0) {
            return String.format("%d minute(s) and %d second(s)", minutes, remainingSeconds);
        }
        return String.format("%d second(s)", remainingSeconds);
    }

    /**
     * Uses block coordinates, so fractions are dropped.
     */
    public String formatLocation(Location loc) {
        return String.format("X:%d Y:%d Z:%d", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Called from the field initialisers, so the two selector templates exist before onEnable
     * runs.
     */
    private static ItemStack createTool(Material material, String displayName) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }

    public boolean isGraceActive() {
        return graceActive;
    }

    public boolean isGracePaused() {
        return gracePaused;
    }

    public long getGraceEndTime() {
        return graceEndTime;
    }

    public long getGraceDurationSeconds() {
        return graceDurationSeconds;
    }

    public long getGracePausedTime() {
        return gracePausedTime;
    }

    /**
     * Returns the object loadConfig replaces on each reload, so a reference held across a reload
     * goes stale.
     */
    public FileConfiguration getGraceConfig() {
        return config;
    }

    public FileConfiguration getGraceYml() {
        return graceYml;
    }

    /**
     * Returns the live map, so changes through it affect flag lookups at once but are not written
     * to grace.yml here.
     */
    public Map<String, Boolean> getGlobalFlags() {
        return globalFlags;
    }

    /**
     * The live selection map that onPlayerInteract fills.
     */
    public Map<UUID, Location[]> getRegionSelections() {
        return regionSelections;
    }

    public ItemStack getWoodenPickaxe() {
        return woodenPickaxe;
    }

    public ItemStack getWoodenShovel() {
        return woodenShovel;
    }

    public String getNoPermissionMessage() {
        return noPermissionMessage;
    }

    public String getGraceActiveAlreadyMessage() {
        return graceActiveAlreadyMessage;
    }

    public String getConfigReloadedMessage() {
        return configReloadedMessage;
    }

    public String getGraceStoppedMessage() {
        return graceStoppedMessage;
    }

    /**
     * Only sets the field; the countdown task and the boss bar title pick it up on their next
     * tick.
     */
    public void setGracePaused(boolean paused) {
        gracePaused = paused;
    }

    public void setGracePausedTime(long time) {
        gracePausedTime = time;
    }

    /**
     * Sets the end time without refreshing warning state or saving config.
     */
    public void setGraceEndTime(long time) {
        graceEndTime = time;
    }
}
