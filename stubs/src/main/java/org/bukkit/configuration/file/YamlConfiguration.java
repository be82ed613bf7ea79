// Stand-in for the Paper server API: a configuration loaded from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<String, Object> map) {
        super(map);
    }

    /** An empty or unreadable file gives an empty configuration; the error is printed. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            Map<String, Object> map = new Yaml().load(reader);
            return new YamlConfiguration(map == null ? new LinkedHashMap<>() : map);
        } catch (Exception e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }
}
