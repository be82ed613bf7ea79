/*
 * Plugin entry point: enabling writes the default config if needed, builds the database, login and
 * particle managers, and connects one command handler to five commands along with the event
 * listener. Disabling gives unauthenticated players their cached inventories back.
 */
package IXBETOR.risersSecurity;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RisersSecurity extends JavaPlugin {
    private DatabaseManager databaseManager;
    private LoginManager loginManager;
    private ParticleManager particleManager;

    @Override
    public void onEnable() {
        // Must come before LoginManager is built, because its constructor reads the config.
        saveDefaultConfig();
        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();
        loginManager = new LoginManager(this);
        particleManager = new ParticleManager(this);
        CommandHandler commandHandler = new CommandHandler(this);
        // Each command name must be declared in plugin.yml, since getCommand returns null for an
        // unknown name.
        getCommand("register").setExecutor(commandHandler);
        getCommand("login").setExecutor(commandHandler);
        getCommand("changepassword").setExecutor(commandHandler);
        getCommand("passwordreset").setExecutor(commandHandler);
        getCommand("riserssecurity").setExecutor(commandHandler);
        getCommand("riserssecurity").setTabCompleter(commandHandler);
        getServer().getPluginManager().registerEvents(new EventListener(this), this);
        getLogger().info("RisersSecurity has been enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Null when onEnable did not get as far as creating the manager.
        if (loginManager != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Only unauthenticated players still have cached inventories, which are held in
                // memory only.
                if (!loginManager.isAuthenticated(player)) {
                    loginManager.restoreInventory(player);
                }
            }
        }
        getLogger().info("RisersSecurity has been disabled.");
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public ParticleManager getParticleManager() {
        return particleManager;
    }
}
