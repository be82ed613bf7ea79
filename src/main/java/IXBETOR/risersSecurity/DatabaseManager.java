/*
 * Stores player accounts in playerdata.yml under players.<uuid> with name, password hash and
 * registered keys, plus a lowercase-name to UUID index for lookups by name. initialize must run
 * first, because the config is only loaded by reload. The per-player operations run through
 * supplyAsync on the common pool. Every access to the config and the index holds this object's
 * monitor, and each change is saved at once.
 */
package IXBETOR.risersSecurity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DatabaseManager
{

    private final JavaPlugin plugin;
    private final File dataFile;
    private FileConfiguration config;

    /**
     * Maps each lowercased name to a UUID string. reload rebuilds it, registerPlayer adds to it
     * and resetPasswordByName removes from it. If two entries share a name ignoring case, the last
     * one loaded wins.
     */
    private final Map<String, String> nameToUuidMap = new HashMap<>();

    public DatabaseManager(JavaPlugin plugin) {this.plugin = plugin; this.dataFile = new File(plugin.getDataFolder(), "playerdata.yml");}

    public void initialize()
    {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        reload();
    }

    public synchronized void reload()
    {
        if (!dataFile.exists())
        {
            // A create failure is only logged, and loading still goes ahead.
            try { dataFile.createNewFile(); }
            catch (IOException e) { plugin.getLogger().severe("Could not create playerdata.yml: " + e.getMessage()); }
        }
        config = YamlConfiguration.loadConfiguration(dataFile);

        // Cleared and rebuilt, so names edited out of the file drop out of the index.
        nameToUuidMap.clear();
        if (config.getConfigurationSection("players") != null)
        {
            for (String uuidStr : config.getConfigurationSection("players").getKeys(false))
            {
                String name = config.getString("players." + uuidStr + ".name");
                if (name != null) nameToUuidMap.put(name.toLowerCase(), uuidStr);
            }
        }
    }

    private synchronized boolean save()
    {
        // On an IOException the failure is logged and false is returned, while the in-memory
        // changes stay in place.
        try { config.save(dataFile); return true; }
        catch (IOException e) { plugin.getLogger().severe("Could not save playerdata.yml: " + e.getMessage()); return false; }
    }

    public CompletableFuture<Boolean> registerPlayer(UUID uuid, String name, String passwordHash)
    {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                String uuidStr = uuid.toString();
                config.set("players." + uuidStr + ".name", name);
                config.set("players." + uuidStr + ".password", passwordHash);
                config.set("players." + uuidStr + ".registered", true);
                boolean saved = save();
                // Runs whatever the save result, so a false result still leaves the player
                // findable by name until the next reload.
                nameToUuidMap.put(name.toLowerCase(), uuidStr);
                return saved;
            }
        });
    }

    public CompletableFuture<String> getPasswordHash(UUID uuid)
    {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) { return config.getString("players." + uuid.toString() + ".password"); }
        });
    }

    public CompletableFuture<Boolean> updatePassword(UUID uuid, String newPasswordHash)
    {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                String uuidStr = uuid.toString();
                // Checks for the whole players.<uuid> section, so a removed player gets false and
                // no partial entry is created.
                if (config.contains("players." + uuidStr)) {
                    config.set("players." + uuidStr + ".password", newPasswordHash);
                    return save();
                }
                return false;
            }
        });
    }

    public CompletableFuture<Boolean> isRegistered(UUID uuid)
    {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) { return config.getBoolean("players." + uuid.toString() + ".registered", false); }
        });
    }

    /**
     * Tries the index first, then a case-insensitive scan of the file. Setting the section to null
     * removes the name, hash and flag together. The save result is not checked.
     */
    public synchronized UUID resetPasswordByName(String username)
    {

        String uuidStr = nameToUuidMap.get(username.toLowerCase());

        if (uuidStr == null && config.getConfigurationSection("players") != null)
        {
            for (String key : config.getConfigurationSection("players").getKeys(false))
            {
                String name = config.getString("players." + key + ".name");
                if (username.equalsIgnoreCase(name)) { uuidStr = key; break; }
            }
        }

        if (uuidStr == null) return null;

        config.set("players." + uuidStr, null);
        save();

        nameToUuidMap.remove(username.toLowerCase());
        return UUID.fromString(uuidStr);
    }


}
