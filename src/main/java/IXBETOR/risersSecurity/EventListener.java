/*
 * Puts each joining player behind a login gate. Everyone online is hidden from him and he from
 * them. Unless a session auto-login succeeds, his join time and position are recorded, his
 * inventory is cached and cleared, he is blinded and slowed, and the reminder and timeout tasks
 * start. The registration lookup completes asynchronously, so its prompt goes back to the main
 * thread and is sent only if he is still online and not yet authenticated. Quits go to
 * LoginManager.handleLogout, and until isAuthenticated is true every command other than /login and
 * /register is cancelled.
 */
package IXBETOR.risersSecurity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds every joining player behind the login gate until LoginManager marks him as authenticated,
 * blocks his commands until then, and hands every quit to LoginManager.
 */
public class EventListener implements Listener {

    private final RisersSecurity plugin;

    public EventListener(RisersSecurity plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        LoginManager lm = plugin.getLoginManager();

        // LoginManager.revealPlayer undoes this once the player authenticates.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online != player) {
                online.hidePlayer(plugin, player);
                player.hidePlayer(plugin, online);
            }
        }
        // A successful session login skips everything below, so the inventory is not cleared and
        // no effects or timers start.
        if (lm.trySessionAutoLogin(player)) {
            return;
        }

        lm.recordJoinTime(uuid);
        lm.savePreAuthLocation(uuid, player.getLocation());
        lm.cacheAndClearInventory(player);
        // The effects last until markAsAuthenticated or handleLogout removes them.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0));
        // Amplifier 1 is the second level of slowness, one stronger than the blindness level 0.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, Integer.MAX_VALUE, 1));
        lm.startActionBarReminder(player);
        lm.startLoginTimeout(player);

        lm.isRegistered(uuid).thenAccept(registered -> {
            // The future may complete off the main thread, so the online and authentication checks
            // and the message are handed to the scheduler.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline() && !lm.isAuthenticated(player)) {
                    player.sendMessage(lm.getMessage(registered ? "must-login" : "must-register"));
                }
            });
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getLoginManager().handleLogout(event.getPlayer());
    }

    /**
     * Only /login and /register pass for a player who is not authenticated.
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        LoginManager lm = plugin.getLoginManager();
        if (lm.isAuthenticated(player)) {
            return;
        }
        // Only the first word is compared, lower-cased, so "/LOGIN pw" passes but any other
        // spelling, such as a namespaced form, is blocked.
        String command = event.getMessage().split(" ")[0].toLowerCase();
        if (!command.equals("/login") && !command.equals("/register")) {
            event.setCancelled(true);
            player.sendMessage(lm.getMessage("command-blocked"));
        }
    }
}
