// Stand-in host: a plain server that loads one plug-in jar, ticks its scheduler and runs a text
// console, in place of a Minecraft server (Spigot/Paper), which cannot be had here.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {
    public final Map<String, World> worlds = new LinkedHashMap<>();
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, Command> commands = new LinkedHashMap<>();
    /** Each task's next tick and period; a period of 0 runs once. */
    public final Map<BukkitRunnable, long[]> tasks = new LinkedHashMap<>();
    public final List<BossBar> bossBars = new ArrayList<>();
    public final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    public final Set<String> ops = new HashSet<>();
    public final PluginManager pluginManager = new PluginManager();
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    public final JavaPlugin plugin;
    private final StringBuilder output = new StringBuilder();
    private long currentTick;
    private int joins;

    /** Loads the plug-in jar (or classes folder) with its data folder under folder/plugins/. */
    public Server(File folder, File pluginFile, boolean placeholderApi) throws Exception {
        Bukkit.setServer(this);
        for (String name : List.of("world", "world_nether")) {
            worlds.put(name, new World(name));
        }
        for (BanList.Type type : BanList.Type.values()) {
            banLists.put(type, new BanList());
        }
        // Registers an empty JavaPlugin under that name, so a lookup by that name finds a plug-in
        // without the real PlaceholderAPI.
        if (placeholderApi) {
            pluginManager.plugins.put("PlaceholderAPI", new JavaPlugin());
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().forEach((name, usage) -> commands.put(name, new Command(usage)));
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()), loader);
        pluginManager.plugins.put(description.getName(), plugin);
        plugin.onEnable();
    }

    /** Usage: java -jar bukkit-stand-in.jar PLUGIN.jar; console lines come from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new File(args[0]), true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        long resume = 0;
        while (true) {
            try {
                server.tick(1);
            } catch (RuntimeException e) {
                server.print("error: " + e);
            }
            String line;
            while (System.currentTimeMillis() >= resume && (line = lines.poll()) != null) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                } else if (line.startsWith("wait ")) {
                    resume = System.currentTimeMillis() + (long) (Double.parseDouble(line.substring(5).trim()) * 1000);
                } else {
                    server.run(line);
                }
            }
            next += 50;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Runs one console line (see the README) and returns what it printed. */
    public String run(String line) {
        int start = output.length();
        String[] a = line.trim().split(" +");
        try {
            switch (a[0]) {
                case "join" -> join(a[1]);
                case "quit" -> quit(player(a[1]));
                case "op" -> ops.add(a[1]);
                case "as" -> {
                    String message = line.trim().split(" +", 3)[2];
                    if (!fire(new PlayerCommandPreprocessEvent(player(a[1]), message)).isCancelled()) {
                        dispatch(player(a[1]), message.substring(1));
                    }
                }
                case "tp" -> {
                    Player player = player(a[1]);
                    Location to = location(a[2], a, 3);
                    if (!fire(new PlayerMoveEvent(player, player.getLocation(), to)).isCancelled()) {
                        player.teleport(to);
                    }
                }
                case "attack", "shoot" -> {
                    Player damager = player(a[1]);
                    Entity victim = players.containsKey(a[2]) ? players.get(a[2]) : new LivingEntity(a[2], damager.getLocation());
                    fire(new EntityDamageByEntityEvent(a[0].equals("shoot") ? new Projectile(damager) : damager, victim));
                }
                case "hurt" -> fire(new EntityDamageEvent(player(a[1])));
                case "hunger" -> fire(new FoodLevelChangeEvent(player(a[1])));
                case "spawn" -> fire(new CreatureSpawnEvent(location(a[1], a, 2),
                        a.length > 5 ? CreatureSpawnEvent.SpawnReason.CUSTOM : CreatureSpawnEvent.SpawnReason.NATURAL));
                case "break" -> fire(new BlockBreakEvent(block(a, 2), player(a[1])));
                case "place" -> fire(new BlockPlaceEvent(block(a, 2), player(a[1])));
                case "drop" -> fire(new PlayerDropItemEvent(player(a[1])));
                case "pickup" -> fire(new EntityPickupItemEvent(player(a[1])));
                case "die" -> die(player(a[1]));
                case "click" -> {
                    Player player = player(a[1]);
                    Objects.requireNonNull(player.getOpenInventory(), a[1] + " has no inventory open");
                    fire(new InventoryClickEvent(player, player.getOpenInventory(), Integer.parseInt(a[2])));
                }
                case "use" -> {
                    Player player = player(a[1]);
                    ItemStack item = Arrays.stream(player.getInventory().getContents())
                            .filter(i -> i != null && i.getType() == Material.valueOf(a[2])).findFirst().orElse(null);
                    fire(new PlayerInteractEvent(player, "RIGHT_CLICK_BLOCK", item, block(a, 3)));
                }
                case "look" -> look(player(a[1]));
                case "bans" -> banLists.forEach((type, list) -> list.entries.forEach(ban -> print(type + " " + ban.target()
                        + ": " + ban.reason() + ", expires " + (ban.expires() == null ? "never" : ban.expires()))));
                case "tab" -> {
                    String[] words = line.substring(line.indexOf("tab ") + 4).split(" ", -1);
                    Command command = Objects.requireNonNull(commands.get(words[0]), "unknown command " + words[0]);
                    print(String.valueOf(command.getTabCompleter().onTabComplete(console, command, words[0],
                            Arrays.copyOfRange(words, 1, words.length))));
                }
                case "papi" -> print(PlaceholderAPI.setPlaceholders(players.get(a[1]), line.trim().split(" +", 3)[2]));
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("error: " + e);
        }
        return output.substring(start);
    }

    /** Runs the scheduler for this many ticks and returns what was printed. */
    public String tick(int count) {
        int start = output.length();
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Map.Entry<BukkitRunnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
                long[] timing = task.getValue();
                if (tasks.get(task.getKey()) != timing || timing[0] > currentTick) {
                    continue;
                }
                if (timing[1] > 0) {
                    timing[0] += timing[1];
                } else {
                    tasks.remove(task.getKey());
                }
                task.getKey().run();
            }
        }
        return output.substring(start);
    }

    public void schedule(BukkitRunnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + Math.max(1, delay), period});
    }

    public void stop() {
        // Only disables the plug-in and drops its tasks: players stay online and no quit events
        // fire, unlike a Bukkit shutdown, which kicks every player.
        plugin.onDisable();
        tasks.clear();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Runs a command line without its slash; false when no such command exists. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName(), player);
    }

    /** Prints a line with its colour codes stripped. */
    public void print(String line) {
        line = line.replaceAll("§.", "");
        System.out.println(line);
        output.append(line).append('\n');
    }

    private void join(String name) {
        if (banLists.get(BanList.Type.NAME).isBanned(name)) {
            print(name + " cannot join: banned");
            return;
        }
        Player player = new Player(name, new Location(worlds.get("world"), 0, 64, 0), new InetSocketAddress("127.0.0." + ++joins, 25565));
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void die(Player player) {
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList());
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, player.getName() + " died");
        player.setHealth(0);
        pluginManager.callEvent(event);
        if (event.getDeathMessage() != null) {
            print("[broadcast] " + event.getDeathMessage());
        }
        print("keep inventory: " + event.getKeepInventory());
    }

    private void look(Player player) {
        Location at = player.getLocation();
        print(player.getName() + ": " + at.getWorld().getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                + ", " + player.getGameMode() + ", flight allowed " + player.getAllowFlight() + ", flying " + player.isFlying()
                + ", health " + player.getHealth() + ", food " + player.getFoodLevel());
        print("inventory: " + Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList());
        if (player.getOpenInventory() != null) {
            print("open: " + player.getOpenInventory().getTitle());
            ItemStack[] slots = player.getOpenInventory().getTopInventory().getContents();
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] != null) {
                    print("  " + slot + ": " + slots[slot]);
                }
            }
        }
        for (BossBar bar : bossBars) {
            if (bar.getPlayers().contains(player)) {
                print("boss bar: " + bar.getTitle() + " (" + bar.getProgress() + ")");
            }
        }
    }

    private <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        print(event.isCancelled() ? "cancelled" : "allowed");
        return event;
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), name + " is not online");
    }

    private Location location(String world, String[] a, int from) {
        return new Location(Objects.requireNonNull(worlds.get(world), "no world " + world),
                Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private Block block(String[] a, int from) {
        return new Block(location(player(a[1]).getWorld().getName(), a, from));
    }
}
