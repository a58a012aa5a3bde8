/*
 * Runs the /grace subcommands and offers tab completion for them. onCommand first checks the first
 * argument against SUBCOMMANDS, then checks the matching permission, then hands off to one handler
 * per subcommand. Every handler reads and changes grace state only through GracePlugin. Region and
 * global flags are written to the grace YAML and saved straight away. Seconds, flag names and
 * true/false values all go through shared parse helpers, which message the sender and return null
 * on bad input, so callers only need to stop on null.
 */
package com.yourname.graceplugin;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The /grace command. Each subcommand needs the permission grace.&lt;subcommand&gt;. Returning
 * false makes the server show the usage line from plugin.yml.
 */
public class CommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Tab completion offers these in this order. The switch in onCommand sends anything it does
     * not match to the global flag handler, and the membership check means only "globalflag" can
     * get there.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "start", "stop", "pause", "resume", "extend", "reduce", "reload", "gui", "tools", "region", "globalflag"
    );
    /**
     * These are the lowercase words parseBoolean accepts, and the words tab completion offers as
     * flag values.
     */
    private static final List<String> BOOLEAN_VALUES = List.of("true", "false");

    private final GracePlugin plugin;

    public CommandHandler(GracePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A missing or unknown subcommand shows usage before any permission check, so "/grace
        // jump" shows usage even to someone with no grace permission.
        if (args.length == 0 || !SUBCOMMANDS.contains(args[0].toLowerCase(Locale.ROOT))) {
            return false;
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // The node is built from the lowercased name, so "/grace START" checks grace.start.
        if (!sender.hasPermission("grace." + subcommand)) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return true;
        }

        return switch (subcommand) {
            case "start" -> handleStart(sender, args);
            case "stop" -> handleStop(sender);
            case "pause" -> handlePause(sender);
            case "resume" -> handleResume(sender);
            case "extend", "reduce" -> handleExtendOrReduce(sender, args, subcommand.equals("extend"));
            case "reload" -> handleReload(sender);
            case "gui" -> handleGui(sender);
            case "tools" -> handleTools(sender);
            case "region" -> handleRegion(sender, args);
            default -> handleGlobalFlag(sender, args);
        };
    }

    /**
     * While grace is running this refuses. Otherwise the length is the world's configured
     * duration, unless a positive seconds argument replaces it.
     */
    private boolean handleStart(CommandSender sender, String[] args) {
        if (plugin.isGraceActive()) {
            sender.sendMessage(plugin.getGraceActiveAlreadyMessage());
            return true;
        }

        // The console has no world of its own, so it starts grace in the first loaded world.
        World world = sender instanceof Player player ? player.getWorld() : Bukkit.getWorlds().get(0);
        long duration = plugin.getGraceDurationForWorld(world.getName());
        if (args.length > 1) {
            Long seconds = parseSeconds(sender, args[1]);
            // parseSeconds has already told the sender why; returning true keeps the usage line
            // from showing as well.
            if (seconds == null) {
                return true;
            }
            duration = seconds;
        }

        plugin.startGracePeriod(sender, world, duration);
        return true;
    }

    private boolean handleStop(CommandSender sender) {
        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not active.");
            return true;
        }

        plugin.stopGracePeriod();
        // Players are told by stopGracePeriod itself; the console is not among them.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getGraceStoppedMessage());
        }
        return true;
    }

    private boolean handlePause(CommandSender sender) {
        // A second pause would overwrite the paused-at time and lose the span already paused, so
        // an existing pause is refused along with an inactive grace.
        if (!plugin.isGraceActive() || plugin.isGracePaused()) {
            sender.sendMessage(ChatColor.RED + "There is no running grace period to pause.");
            return true;
        }

        // The paused-at time is kept so that handleResume can add the paused span onto the end
        // time.
        plugin.setGracePausedTime(System.currentTimeMillis());
        plugin.setGracePaused(true);
        // Only the countdown stops; the boss bar stays on screen.
        plugin.cancelGraceTaskOnly();
        sender.sendMessage(ChatColor.YELLOW + "Grace period paused.");
        return true;
    }

    private boolean handleResume(CommandSender sender) {
        // Only the paused flag is checked here, not whether grace is active.
        if (!plugin.isGracePaused()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not paused.");
            return true;
        }

        // The end moves on by the time spent paused, so the paused span is not lost.
        plugin.setGraceEndTime(plugin.getGraceEndTime() + System.currentTimeMillis() - plugin.getGracePausedTime());
        plugin.setGracePaused(false);
        plugin.refreshWarningState();
        plugin.startGraceTimer();
        // The moved end is written to config, so a restart keeps the extra time instead of going
        // back to the end time from before the pause.
        plugin.getGraceConfig().set("grace-end-time", plugin.getGraceEndTime());
        plugin.saveConfig();
        sender.sendMessage(ChatColor.GREEN + "Grace period resumed. Time left: " + plugin.formatTime(secondsLeft()));
        return true;
    }

    private boolean handleExtendOrReduce(CommandSender sender, String[] args, boolean extend) {
        // A missing amount shows usage, and this is checked before grace state, so "/grace extend"
        // alone shows usage even with no grace running.
        if (args.length < 2) {
            return false;
        }
        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not active.");
            return true;
        }

        Long seconds = parseSeconds(sender, args[1]);
        if (seconds == null) {
            return true;
        }

        if (extend) {
            plugin.extendGracePeriod(seconds);
        } else {
            plugin.reduceGracePeriod(seconds);
        }

        // A reduce past the end finishes grace at once.
        if (plugin.isGraceActive()) {
            // Example: with 60.5 s left, extending by 60 leaves 120 s, shown as "2 minute(s) and 0
            // second(s)".
            sender.sendMessage(ChatColor.GREEN + "Grace period " + (extend ? "extended" : "reduced") + ". Time left: " + plugin.formatTime(secondsLeft()));
        } else {
            sender.sendMessage(ChatColor.RED + "Grace period has ended.");
        }
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        // The config is loaded before the messages are rebuilt, so the reply below already uses
        // the reloaded text.
        plugin.loadConfig();
        plugin.initializeMessages();
        plugin.loadGlobalFlags();
        sender.sendMessage(plugin.getConfigReloadedMessage());
        return true;
    }

    private boolean handleGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.openAdminPanel(player);
        } else {
            sender.sendMessage(ChatColor.RED + "Only players can open the admin panel.");
        }
        return true;
    }

    private boolean handleTools(CommandSender sender) {
        if (sender instanceof Player player) {
            // Clones are handed out, so changes to a player's copies leave the plugin's stored
            // items as they are.
            player.getInventory().addItem(plugin.getWoodenPickaxe().clone(), plugin.getWoodenShovel().clone());
            player.sendMessage(ChatColor.GREEN + "Right-click a block with the pickaxe for corner 1 and with the shovel for corner 2.");
        } else {
            sender.sendMessage(ChatColor.RED + "Only players can use the selector tools.");
        }
        return true;
    }

    private boolean handleRegion(CommandSender sender, String[] args) {
        // Only two forms are accepted: "create <name>" and "flag <name> <flag> <value>". Extra
        // arguments are ignored, and anything else shows usage.
        if (args.length >= 3 && args[1].equalsIgnoreCase("create")) {
            return handleRegionCreate(sender, args[2]);
        }
        if (args.length >= 5 && args[1].equalsIgnoreCase("flag")) {
            return handleRegionFlag(sender, args[2], args[3], args[4]);
        }
        return false;
    }

    private boolean handleRegionCreate(CommandSender sender, String name) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can create regions.");
            return true;
        }

        // Each UUID maps to a two-slot array. Slot 0 is corner 1, set with the pickaxe, and slot 1
        // is corner 2, set with the shovel. A missing array or either null slot is reported by
        // corner number.
        Location[] corners = plugin.getRegionSelections().get(player.getUniqueId());
        for (int i = 0; i < 2; i++) {
            if (corners == null || corners[i] == null) {
                player.sendMessage(ChatColor.RED + "Corner " + (i + 1) + " is not selected. Use /grace tools and right-click a block.");
                return true;
            }
        }

        Location first = corners[0];
        Location second = corners[1];
        // Worlds are compared by name.
        if (!first.getWorld().getName().equals(second.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Both corners must be in the same world.");
            return true;
        }

        // Each axis is sorted separately, so the stored box does not depend on which corner was
        // picked first. For example, corners (5,60,-5) and (-5,70,5) give min (-5,60,-5) and max
        // (5,70,5).
        Location min = new Location(first.getWorld(),
                Math.min(first.getBlockX(), second.getBlockX()),
                Math.min(first.getBlockY(), second.getBlockY()),
                Math.min(first.getBlockZ(), second.getBlockZ()));
        Location max = new Location(first.getWorld(),
                Math.max(first.getBlockX(), second.getBlockX()),
                Math.max(first.getBlockY(), second.getBlockY()),
                Math.max(first.getBlockZ(), second.getBlockZ()));

        FileConfiguration graceYml = plugin.getGraceYml();
        // Reusing a name overwrites the world and bounds, but leaves any flags already stored
        // under that region in place.
        String basePath = "regions." + name;
        graceYml.set(basePath + ".world", first.getWorld().getName());
        graceYml.set(basePath + ".min.x", min.getBlockX());
        graceYml.set(basePath + ".min.y", min.getBlockY());
        graceYml.set(basePath + ".min.z", min.getBlockZ());
        graceYml.set(basePath + ".max.x", max.getBlockX());
        graceYml.set(basePath + ".max.y", max.getBlockY());
        graceYml.set(basePath + ".max.z", max.getBlockZ());
        plugin.saveGraceYml();

        player.sendMessage(ChatColor.GREEN + "Region '" + name + "' created from " + plugin.formatLocation(min) + " to " + plugin.formatLocation(max) + ".");
        return true;
    }

    private boolean handleRegionFlag(CommandSender sender, String name, String flagText, String valueText) {
        FileConfiguration graceYml = plugin.getGraceYml();
        // A region counts as known as soon as its section exists, even if the section holds only a
        // world key.
        if (!graceYml.contains("regions." + name)) {
            sender.sendMessage(ChatColor.RED + "Unknown region: " + name);
            return true;
        }

        String flag = parseFlag(sender, flagText);
        // The value is parsed only for a known flag, so the sender gets at most one error message.
        // A null from either step ends the command.
        Boolean value = flag == null ? null : parseBoolean(sender, valueText);
        if (value == null) {
            return true;
        }

        graceYml.set("regions." + name + ".flags." + flag, value);
        plugin.saveGraceYml();
        sender.sendMessage(ChatColor.GREEN + "Region '" + name + "' flag '" + flag + "' set to " + value + ".");
        return true;
    }

    private boolean handleGlobalFlag(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return false;
        }

        String flag = parseFlag(sender, args[1]);
        Boolean value = flag == null ? null : parseBoolean(sender, args[2]);
        if (value == null) {
            return true;
        }

        // Both the in-memory map and the file are updated, so the flag takes effect without a
        // reload and survives one.
        plugin.getGlobalFlags().put(flag, value);
        plugin.getGraceYml().set("global-flags." + flag, value);
        plugin.saveGraceYml();
        sender.sendMessage(ChatColor.GREEN + "Global flag '" + flag + "' set to " + value + ".");
        return true;
    }

    private long secondsLeft() {
        // Integer division truncates: 60500 ms gives 60. A past end gives zero or a negative
        // number, which formatTime shows as 0 seconds.
        return (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
    }

    /**
     * A whole number above zero, or null after telling the sender.
     */
    private Long parseSeconds(CommandSender sender, String text) {
        try {
            // parseLong accepts a leading sign, so "-5" parses and is then refused along with
            // zero.
            long seconds = Long.parseLong(text);
            if (seconds > 0) {
                return seconds;
            }
        } catch (NumberFormatException ignored) {
            // Told below, like zero and negative numbers.
        }
        sender.sendMessage(ChatColor.RED + "Not a whole positive number of seconds: " + text);
        return null;
    }

    private String parseFlag(CommandSender sender, String text) {
        // Matching ignores case. The lowercase form is returned because it is the key used in the
        // YAML and the flag map.
        String flag = text.toLowerCase(Locale.ROOT);
        if (GracePlugin.FLAG_NAMES.contains(flag)) {
            return flag;
        }
        sender.sendMessage(ChatColor.RED + "Unknown flag: " + text + ". Flags: " + String.join(", ", GracePlugin.FLAG_NAMES));
        return null;
    }

    private Boolean parseBoolean(CommandSender sender, String text) {
        // Case is ignored, so "TRUE" gives true. Checking against the list first keeps words like
        // "maybe" from quietly becoming false, which is what Boolean.parseBoolean alone would do.
        if (BOOLEAN_VALUES.contains(text.toLowerCase(Locale.ROOT))) {
            return Boolean.parseBoolean(text);
        }
        sender.sendMessage(ChatColor.RED + "Value must be true or false, not: " + text);
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The stage is chosen by argument count. "region flag <name> <flag>" is 4 arguments and
        // gets flag names; a fifth argument gets true/false. "globalflag" does the same at 2 and 3
        // arguments. Region names are never offered.
        List<String> options = List.of();
        String first = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            options = SUBCOMMANDS;
        } else if (first.equals("region") && args.length == 2) {
            options = List.of("create", "flag");
        } else if (first.equals("region") && args[1].equalsIgnoreCase("flag") && args.length == 4
                || first.equals("globalflag") && args.length == 2) {
            options = GracePlugin.FLAG_NAMES;
        } else if (first.equals("region") && args[1].equalsIgnoreCase("flag") && args.length == 5
                || first.equals("globalflag") && args.length == 3) {
            options = BOOLEAN_VALUES;
        }

        // The last argument is the word being typed, and it may be empty. Options are lowercase,
        // so "re" matches resume, reduce, reload and region, in list order.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(prefix)).toList();
    }
}
