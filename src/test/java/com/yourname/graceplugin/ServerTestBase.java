package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in server, loaded from target/classes by its plugin.yml.
 */
abstract class ServerTestBase {

    @TempDir
    File folder;
    Server server;
    GracePlugin plugin;

    /**
     * Writes the settings (path, value, ...) into config.yml, then starts the server.
     */
    void start(Object... settings) throws Exception {
        File configFile = new File(folder, "plugins/GracePlugin/config.yml");
        if (settings.length > 0) {
            // Overrides layer onto the config already in the data folder, so a restart keeps
            // earlier settings; on the first start the project's default config.yml is the base.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(
                    configFile.exists() ? configFile : new File("src/main/resources/config.yml"));
            // Settings come as path/value pairs, e.g. start("a.b", 3) sets path a.b to 3; an odd
            // count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(configFile);
        }
        server = new Server(folder, new File("target/classes"), true);
        plugin = (GracePlugin) server.plugin;
    }

    /**
     * Stops and starts again on the same folder, so data files and config survive.
     */
    void restart(Object... settings) throws Exception {
        server.stop();
        start(settings);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Runs console lines and returns all they printed.
     */
    String run(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(server.run(line));
        }
        return output.toString();
    }

    File dataFile(String name) {
        return new File(folder, "plugins/GracePlugin/" + name);
    }

    static void assertContains(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "expected \"" + text + "\" in:\n" + output);
        }
    }

    static void assertLacks(String output, String... unexpected) {
        for (String text : unexpected) {
            assertFalse(output.contains(text), "did not expect \"" + text + "\" in:\n" + output);
        }
    }
}
