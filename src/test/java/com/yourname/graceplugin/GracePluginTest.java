/*
 * Exercises GracePlugin end to end on the test server. It covers restart recovery, auto-start,
 * countdown warnings and ending, global, world and region flags, personal grace, damage and hunger
 * protection, extra life with deathban, the admin panel and time formatting. start and restart
 * take config keys and values in pairs. Results are checked as recorded lines such as "[broadcast]
 * ...", "[Alice sound] ...", "cancelled" and "allowed".
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class GracePluginTest extends ServerTestBase {

    @Test
    void enableWritesFilesAndRestartRestoresOnlyAFutureGrace() throws Exception {
        start();
        assertTrue(dataFile("config.yml").exists() && dataFile("grace.yml").exists());
        run("grace start 120");
        long endTime = plugin.getGraceEndTime();

        // A restart with a future end must bring grace back with the same end time.
        restart();
        assertTrue(plugin.isGraceActive());
        assertEquals(endTime, plugin.getGraceEndTime());

        // With the end already past at restart, grace stays off and config records grace-active as
        // false.
        plugin.setGraceEndTime(System.currentTimeMillis() - 1000);
        restart();
        assertFalse(plugin.isGraceActive());
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("config.yml")).getBoolean("grace-active"));
    }

    @Test
    void autoStartUsesTheFirstWorldWithGrace() throws Exception {
        // world has grace disabled, so auto-start picks world_nether and its 90-second duration.
        start("auto-start", true, "worlds.world.grace-enabled", false,
                "worlds.world_nether.grace-enabled", true, "worlds.world_nether.duration", 90);
        assertTrue(plugin.isGraceActive());
        assertEquals(90, plugin.getGraceDurationSeconds());
    }

    @Test
    void countdownWarnsOnceAtEachCrossedThresholdAndEndsGrace() throws Exception {
        start();
        run("join Alice", "grace start 400");
        server.tick(20);
        // About 99 s remain after this reduce, and that must not trigger a warning.
        run("grace reduce 300");
        assertLacks(server.tick(20), "Grace ends in");

        // 59.5 s left crosses a threshold. Across 40 ticks there must be exactly one warning,
        // reported as 59 second(s).
        plugin.setGraceEndTime(System.currentTimeMillis() + 59_500);
        String warnings = server.tick(40);
        assertContains(warnings, "[broadcast] Grace ends in 59 second(s)!", "[Alice sound] BLOCK_NOTE_BLOCK_PLING");
        // split returns one more piece than there are matches, so this counts the warnings.
        assertEquals(1, warnings.split("Grace ends in").length - 1, warnings);
        // A player who joins mid-grace is shown the boss bar.
        assertContains(run("join Bob", "look Bob"), "boss bar: Grace Period Ends In: 5");
        run("grace extend 5");
        // After the extend, going back to 59.5 s must not warn a second time.
        plugin.setGraceEndTime(System.currentTimeMillis() + 59_500);
        assertLacks(server.tick(20), "Grace ends in");

        plugin.setGraceEndTime(System.currentTimeMillis());
        assertContains(server.tick(20), "[Alice title] Grace Period Ended! | PVP is now enabled!",
                "[Alice] GRACE IS OVER! PVP IS ENABLED!", "[Alice sound] ENTITY_ENDER_DRAGON_GROWL",
                "[broadcast] Grace period has ended! PVP is now enabled.");
        assertFalse(plugin.isGraceActive());
        assertLacks(run("look Alice"), "boss bar");
    }

    @Test
    void pvpIsCancelledDuringGraceByHandAndArrowWithOneMessage() throws Exception {
        start();
        run("join Alice", "join Bob", "grace start 60");
        // A melee hit gets a message and a sound. An arrow is cancelled without messaging the
        // shooter.
        assertContains(run("attack Alice Bob"), "[Alice] PVP is disabled during grace period!", "[Alice sound] ENTITY_VILLAGER_NO", "cancelled");
        String arrow = run("shoot Alice Bob");
        assertContains(arrow, "cancelled");
        assertLacks(arrow, "[Alice]");

        // With Bob in world_nether the same attack is allowed.
        run("tp Bob world_nether 0 64 0");
        assertContains(run("attack Alice Bob"), "allowed");
        run("tp Bob world 0 64 0", "grace stop");
        assertLacks(run("attack Alice Bob", "shoot Alice Bob"), "cancelled");
    }

    @Test
    void eachGlobalFlagBlocksItsAction() throws Exception {
        // Each listed entry blocks its command; the checks below show "/Essentials:Home" matching
        // "home" and "/tp" matching "/minecraft:tp".
        start("blocked-commands", List.of("home", "/minecraft:tp"));
        run("join Alice", "join Bob");
        // Player damage goes after PvP, which it would also block.
        String[] flagsAndActions = {
            "allow-pvp", "attack Alice Bob",
            "allow-block-breaking", "break Alice 1 64 1",
            "allow-block-placing", "place Alice 1 64 1",
            "allow-mob-damage", "attack Alice Zombie",
            "allow-mob-spawning", "spawn world 5 64 5",
            "allow-player-damage", "hurt Bob",
            "allow-commands", "as Alice /Essentials:Home bed",
            "allow-item-drop", "drop Alice",
            "allow-item-pickup", "pickup Alice"
        };
        // Each pair checks that the action is allowed, turns its flag off, and checks that the
        // action is now cancelled. Flags stay off for the pairs that follow.
        for (int i = 0; i < flagsAndActions.length; i += 2) {
            assertContains(run(flagsAndActions[i + 1]), "allowed");
            run("grace globalflag " + flagsAndActions[i] + " false");
            assertContains(run(flagsAndActions[i + 1]), "cancelled");
        }

        assertContains(run("as Alice /tp Bob"), "[Alice] You cannot use that command here.", "cancelled");
        // /spawn is not listed, so it stays allowed even with allow-commands off.
        assertContains(run("as Alice /spawn"), "allowed");
        // A spawn with a custom reason is not blocked by allow-mob-spawning.
        assertContains(run("spawn world 5 64 5 custom"), "allowed");

        assertContains(run("look Alice"), "flight allowed true");
        assertContains(run("grace globalflag allow-flight false"), "Global flag 'allow-flight' set to false.");
        // The teleport is what makes the new flight flag apply to Alice.
        run("tp Alice world 3 64 3");
        assertContains(run("look Alice"), "flight allowed false");
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("grace.yml")).getBoolean("global-flags.allow-flight", true));
    }

    @Test
    void regionFlagsComeBeforeWorldFlagsBeforeGlobalFlags() throws Exception {
        // Precedence: in world, the world flag (true) beats the global flag (false). In
        // world_nether only the global flag applies. Inside the region, its false beats the
        // world's true.
        start("worlds.world.flags.allow-block-breaking", true);
        run("join Alice", "grace globalflag allow-block-breaking false");
        assertContains(run("break Alice 50 64 50"), "allowed");
        run("tp Alice world_nether 0 64 0");
        assertContains(run("break Alice 50 64 50"), "[Alice] Block breaking is disabled here.", "cancelled");

        plugin.getGraceYml().set("regions.spawn.world", "world");
        plugin.getGraceYml().set("regions.spawn.max.x", 10);
        plugin.getGraceYml().set("regions.spawn.max.y", 100);
        plugin.getGraceYml().set("regions.spawn.max.z", 10);
        run("grace region flag spawn allow-block-breaking false", "tp Alice world 0 64 0");
        assertContains(run("break Alice 5 64 5"), "cancelled");
        assertContains(run("break Alice 50 64 50"), "allowed");
    }

    @Test
    void personalGraceStartsOnJoinProtectsAndEndsOnce() throws Exception {
        // The duration is 1 s, and the real-time sleep lets the next ticks see it as over.
        start("per-player-grace-enabled", true, "per-player-grace-duration", 1);
        assertContains(run("join Alice"), "[Alice] Personal grace period started! Time: 1 second(s)");
        Thread.sleep(1100);
        assertContains(server.tick(20), "[Alice title] Personal Grace Ended! | PVP is now enabled for you!",
                "[Alice sound] ENTITY_ENDER_DRAGON_GROWL");

        plugin.getGraceConfig().set("per-player-grace-duration", 300);
        plugin.saveConfig();
        // The reload picks up the new duration for the next player who joins.
        run("grace reload");
        assertContains(run("join Bob"), "Personal grace period started! Time: 5 minute(s) and 0 second(s)");
        assertContains(run("hurt Bob"), "cancelled");
        assertContains(run("hurt Alice"), "allowed");
        assertContains(run("attack Alice Bob"), "[Alice] PVP is disabled during personal grace period!", "cancelled");
        // Bob's grace also stops him from attacking.
        assertContains(run("attack Bob Alice"), "cancelled");
        // Rejoining does not start a second personal grace.
        assertLacks(run("quit Alice", "join Alice"), "Personal grace period started");
    }

    @Test
    void personalGraceThatEndedWhileDownIsNotGivenAgain() throws Exception {
        start("per-player-grace-enabled", true);
        run("join Alice");
        String uuid = server.players.get("Alice").getUniqueId().toString();
        // The restart stores Alice's personal grace end one second in the past.
        restart("player-grace-data." + uuid, System.currentTimeMillis() - 1000);
        assertLacks(run("join Alice"), "Personal grace period started");
    }

    @Test
    void noDamageEverythingAndNoHungerLossProtectPlayersWithGrace() throws Exception {
        start("no-damage-everything", true, "no-hunger-loss", true);
        run("join Alice", "join Bob");
        // With no grace running, neither protection applies.
        assertLacks(run("hurt Alice", "hunger Alice"), "cancelled");
        run("grace start 60");
        assertContains(run("hurt Alice"), "cancelled");
        assertContains(run("hunger Alice"), "cancelled");
        String attack = run("attack Bob Alice");
        assertContains(attack, "cancelled");
        // Protection cancels the attack silently, so the attacker gets no message.
        assertLacks(attack, "[Bob]");
    }

    @Test
    void extraLifeKeepsTheFirstDeathAndTheNextIsDeathbanned() throws Exception {
        start("extra-life-enabled", true, "deathban.ban-ip", true, "deathban.ignore-permission", true);
        run("join Alice", "join Bob", "op Bob", "grace start 600", "tp Alice world 9 64 9");
        String firstDeath = run("die Alice");
        assertContains(firstDeath, "keep inventory: true");
        assertLacks(firstDeath, "[broadcast] Alice died");
        // The extra-life messages and the respawn at 0 64 0 come on the next tick.
        assertContains(server.tick(1), "[Alice] You used your extra life!", "[Bob] Alice used their extra life during the grace period!");
        assertContains(run("look Alice"), "Alice: world 0 64 0");

        assertContains(run("die Alice"), "keep inventory: false");
        // The ban is delayed; it arrives within the next 1200 ticks.
        assertLacks(run("bans"), "Alice");
        assertContains(server.tick(1200), "[broadcast] Alice was deathbanned: You have been eliminated!");
        assertContains(run("look Alice"), "SPECTATOR");
        String bans = run("bans");
        assertContains(bans, "NAME Alice: You have been eliminated!, expires", "IP 127.0.0.1: You have been eliminated!, expires");
        // The bans are timed, and the kick follows within another 100 ticks.
        assertLacks(bans, "expires never");
        assertContains(server.tick(100), "[Alice kicked] You have been eliminated!");
        assertContains(run("join Alice"), "Alice cannot join: banned");

        // Bob is opped, and two deaths never get him banned.
        run("die Bob");
        server.tick(1);
        run("die Bob");
        server.tick(1300);
        assertLacks(run("bans"), "Bob");
    }

    @Test
    void usedExtraLifeStaysUsedAcrossReload() throws Exception {
        start("extra-life-enabled", true);
        run("join Alice", "grace start 600", "die Alice");
        server.tick(1);
        // A reload must not restore the used extra life.
        run("grace reload");
        assertContains(run("die Alice"), "keep inventory: false");
    }

    @Test
    void panelClicksRunCommandsToggleFlagsAndMoveNothing() throws Exception {
        start();
        run("join Alice", "op Alice", "grace start 60", "as Alice /grace gui");
        // Slot 13 runs extend, and every panel click is cancelled so no item moves.
        assertContains(run("click Alice 13"), "[Alice] Grace period extended.", "cancelled");
        run("as Alice /grace gui");
        assertContains(run("click Alice 50"), "cancelled");
        run("click Alice 15");
        assertContains(run("click Alice 10"), "Global flag 'allow-pvp' set to false.", "cancelled");
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("grace.yml")).getBoolean("global-flags.allow-pvp"));
        // After slot 31 the panel is open again.
        assertContains(run("click Alice 31", "look Alice"), "open: Grace Admin Panel");
    }

    @Test
    void formatTimeSwitchesUnitsAtTheMinuteAndTheHour() throws Exception {
        start();
        // Negative values show as zero. The layout changes at 60 s and again at 3600 s.
        assertEquals("0 second(s)", plugin.formatTime(-5));
        assertEquals("59 second(s)", plugin.formatTime(59));
        assertEquals("1 minute(s) and 0 second(s)", plugin.formatTime(60));
        assertEquals("59 minute(s) and 59 second(s)", plugin.formatTime(3599));
        assertEquals("1 hour(s), 0 minute(s), 1 second(s)", plugin.formatTime(3601));
    }
}
