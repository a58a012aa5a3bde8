// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** What plugin.yml says. */
public class PluginDescriptionFile {
    private final YamlConfiguration yml;

    public PluginDescriptionFile(InputStream in) {
        yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public String getName() {
        return yml.getString("name");
    }

    public String getMain() {
        return yml.getString("main");
    }

    public String getVersion() {
        return yml.getString("version");
    }

    public List<String> getAuthors() {
        // This reads only the single author key. Bukkit also takes an authors list.
        return List.of(yml.getString("author"));
    }

    /** Each command's name and usage line. */
    public Map<String, String> getCommands() {
        Map<String, String> commands = new LinkedHashMap<>();
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                commands.put(name, section.getString(name + ".usage", "/" + name));
            }
        }
        return commands;
    }
}
