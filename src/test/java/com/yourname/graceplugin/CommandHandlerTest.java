/*
 * Drives /grace through ServerTestBase's run strings against a freshly started test server. It
 * checks recorded output lines and the saved YAML files. Commands without "as" run from the
 * console, and Alice is joined and opped before every test. Time-sensitive checks set the end time
 * directly with an extra half second, so truncation to whole seconds gives fixed figures.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandHandlerTest extends ServerTestBase {

    @BeforeEach
    void startServer() throws Exception {
        start();
        run("join Alice", "op Alice");
    }

    @Test
    void startUsesTheGivenOrTheWorldDurationOnce() {
        // With no argument, Alice's start takes her world's configured duration, which is five
        // minutes here.
        assertContains(run("as Alice /grace start"), "[broadcast] Grace period started for 5 minute(s) and 0 second(s)!", "[Alice sound] ENTITY_PLAYER_LEVELUP");
        assertTrue(plugin.isGraceActive());
        // The already-active check comes before the argument is parsed, so the 30 is never used.
        assertContains(run("grace start 30"), "[console] Grace period is already active!");

        run("grace stop");
        assertContains(run("grace start 30"), "[broadcast] Grace period started for 30 second(s)!");
    }

    @Test
    void stopEndsGraceAndTellsTheConsole() {
        assertContains(run("grace stop"), "[console] Grace period is not active.");
        run("grace start 60");
        assertContains(run("grace stop"), "[Alice title] Grace Stopped!", "[console] Grace period has been stopped!");
        assertFalse(plugin.isGraceActive());
    }

    @Test
    void pauseHoldsTheCountdownAndResumeMovesTheEndOn() {
        assertContains(run("grace pause"), "no running grace period");
        run("grace start 60");
        assertContains(run("grace pause"), "Grace period paused.");
        long now = System.currentTimeMillis();
        // The end is 5.5 s ahead and the pause began 10 s ago. Resume adds the 10 s, leaving 15.5
        // s, which is reported as 15 second(s).
        plugin.setGraceEndTime(now + 5_500);
        plugin.setGracePausedTime(now - 10_000);
        server.tick(40);
        assertTrue(plugin.isGraceActive(), "the paused countdown must not run");
        assertContains(run("look Alice"), "boss bar:");

        assertContains(run("grace resume"), "Grace period resumed. Time left: 15 second(s)");
        assertFalse(plugin.isGracePaused());
        assertEquals(plugin.getGraceEndTime(), YamlConfiguration.loadConfiguration(dataFile("config.yml")).getLong("grace-end-time"));
        // Setting the end to now lets the restarted countdown finish grace within the next second
        // of ticks.
        plugin.setGraceEndTime(System.currentTimeMillis());
        assertContains(server.tick(20), "GRACE IS OVER!");
        assertContains(run("grace resume"), "Grace period is not paused.");
    }

    @Test
    void extendAndReduceMoveTheEnd() {
        assertContains(run("grace extend 60"), "Grace period is not active.");
        run("grace start 60");
        // With 60.5 s left: +60 gives 120 s, −100 gives 20 s, and a second −100 goes past the end
        // and finishes grace.
        plugin.setGraceEndTime(System.currentTimeMillis() + 60_500);
        assertContains(run("grace extend 60"), "Grace period extended. Time left: 2 minute(s) and 0 second(s)");
        assertContains(run("grace reduce 100"), "Grace period reduced. Time left: 20 second(s)");
        assertContains(run("grace reduce 100"), "[broadcast] Grace period has ended! PVP is now enabled.", "[console] Grace period has ended.");
        assertFalse(plugin.isGraceActive());
    }

    @Test
    void reloadReadsTheConfigFileAgain() {
        plugin.getGraceConfig().set("messages.config-reloaded", "&aFresh settings!");
        plugin.saveConfig();
        assertContains(run("grace reload"), "[console] Fresh settings!");
    }

    @Test
    void toolsSetCornersThatRegionCreateWrites() {
        assertContains(run("as Alice /grace region create spawn"), "Corner 1 is not selected");
        run("as Alice /grace tools");
        // The selection click itself is cancelled as well as recorded.
        assertContains(run("use Alice WOODEN_PICKAXE 5 60 -5"), "[Alice] Selected corner 1 at X:5 Y:60 Z:-5", "cancelled");
        assertContains(run("as Alice /grace region create spawn"), "Corner 2 is not selected");
        assertContains(run("use Alice WOODEN_SHOVEL -5 70 5"), "[Alice] Selected corner 2 at X:-5 Y:70 Z:5");

        assertContains(run("as Alice /grace region create spawn"), "Region 'spawn' created from X:-5 Y:60 Z:-5 to X:5 Y:70 Z:5.");
        YamlConfiguration graceYml = YamlConfiguration.loadConfiguration(dataFile("grace.yml"));
        assertEquals("world", graceYml.getString("regions.spawn.world"));
        assertEquals(-5, graceYml.getInt("regions.spawn.min.z"));
        assertEquals(5, graceYml.getInt("regions.spawn.max.z"));

        run("op Bob", "join Bob", "as Bob /grace tools");
        assertContains(run("use Bob WOODEN_PICKAXE 1 1 1"), "[Bob] Selected corner 1");
        // Bob's second corner is set in another world, so create must refuse.
        run("tp Bob world_nether 0 64 0");
        run("use Bob WOODEN_SHOVEL 2 2 2");
        assertContains(run("as Bob /grace region create nether"), "Both corners must be in the same world.");
    }

    @Test
    void regionFlagIsSavedForAnExistingRegion() {
        assertContains(run("grace region flag spawn allow-pvp false"), "Unknown region: spawn");
        // A world key alone is enough for the region to count as existing.
        plugin.getGraceYml().set("regions.spawn.world", "world");
        assertContains(run("grace region flag spawn allow-pvp false"), "Region 'spawn' flag 'allow-pvp' set to false.");
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("grace.yml")).getBoolean("regions.spawn.flags.allow-pvp", true));
    }

    @Test
    void wrongUseIsRefused() {
        // This is the start of the plugin.yml usage line, which is printed whenever the handler
        // returns false.
        String usage = "/grace <start [seconds]|stop";
        run("join Bob");
        // Bob is not opped, so the permission check refuses before start runs.
        assertContains(run("as Bob /grace start"), "[Bob] You don't have permission to use this command!");
        assertFalse(plugin.isGraceActive());
        assertContains(run("grace"), usage);
        assertContains(run("grace jump"), usage);
        assertContains(run("grace extend"), usage);
        assertContains(run("grace region create"), usage);
        assertContains(run("grace globalflag allow-pvp"), usage);
        // Zero and non-numbers both get the same message from parseSeconds.
        assertContains(run("grace start 0"), "Not a whole positive number of seconds: 0");
        assertContains(run("grace start soon"), "Not a whole positive number of seconds: soon");
        assertContains(run("grace globalflag allow-fishing true"), "Unknown flag: allow-fishing");
        assertContains(run("grace globalflag allow-pvp maybe"), "Value must be true or false, not: maybe");
        assertContains(run("grace tools"), "[console] Only players");
        assertContains(run("grace gui"), "[console] Only players");
        assertContains(run("grace region create spawn"), "[console] Only players");
        assertFalse(plugin.isGraceActive());
    }

    @Test
    void tabCompletesSubcommandsFlagsAndValues() {
        assertContains(run("tab grace re"), "[resume, reduce, reload, region]");
        // The trailing space makes an empty last word, so every option at that stage is offered.
        assertContains(run("tab grace region "), "[create, flag]");
        assertContains(run("tab grace region flag spawn allow-p"), "[allow-pvp, allow-player-damage]");
        assertContains(run("tab grace globalflag allow-pvp t"), "[true]");
    }
}
