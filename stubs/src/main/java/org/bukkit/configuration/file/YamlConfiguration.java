// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through snakeyaml; keys keep their order and are read as text. */
public class YamlConfiguration extends FileConfiguration {
    @SuppressWarnings("unchecked")
    private YamlConfiguration(Object data) {
        super(data instanceof Map ? (Map<String, Object>) normalize(data) : new LinkedHashMap<>());
    }

    /** A missing file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration(null);
        }
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Bukkit logs a read or parse error and still returns a configuration. This stub
            // throws UncheckedIOException on a read error, and a YAML parse error also propagates
            // to the caller.
            throw new UncheckedIOException(e);
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        return new YamlConfiguration(new Yaml().load(reader));
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }

    private static Object normalize(Object value) {
        if (!(value instanceof Map<?, ?> section)) {
            return value;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        section.forEach((key, child) -> result.put(String.valueOf(key), normalize(child)));
        return result;
    }
}
