/*
 * Tracks each player's login state in memory, keyed by UUID: whether they are authenticated,
 * failed password counts, pending kick and reminder tasks, cached inventory sections, pre-login
 * locations, join times and rejoin sessions. loadConfigValues reads limits and message texts from
 * the plugin config, and getMessage serves those texts with the coloured prefix. Registration
 * status arrives as a future from the database manager, so the reminder and timeout starters
 * switch back to the server thread before touching the player. markAsAuthenticated undoes the
 * pre-login restrictions, while handleLogout clears every per-player map and may store a Session
 * that trySessionAutoLogin later consumes.
 */
package IXBETOR.risersSecurity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class LoginManager {

    private final RisersSecurity plugin;
    /**
     * UUIDs of players who have registered or logged in since joining; handleLogout removes them
     * again.
     */
    private final Set<UUID> authenticatedPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Count of wrong passwords per player; a missing entry means zero, and both a successful
     * authentication and a logout drop the entry.
     */
    private final Map<UUID, Integer> failedAttempts = new ConcurrentHashMap<>();
    /**
     * Pending one-shot kick task per player, set by startLoginTimeout and cancelled through
     * cancelTimeoutTask.
     */
    private final Map<UUID, BukkitTask> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Repeating action-bar reminder per player; startActionBarReminder cancels the stored one
     * before starting another.
     */
    private final Map<UUID, BukkitTask> actionBarTasks = new ConcurrentHashMap<>();
    /**
     * Location saved before login, used once by markAsAuthenticated to teleport the player back
     * and then removed.
     */
    private final Map<UUID, Location> joinLocations = Collections.synchronizedMap(new HashMap<>());
    /**
     * Join time per player in epoch milliseconds, as written by recordJoinTime.
     */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * The three saved maps hold the storage, armour and extra inventory sections taken by
     * cacheAndClearInventory until restoreInventory puts them back.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack[]> savedArmor = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack[]> savedExtra = new ConcurrentHashMap<>();
    /**
     * Rejoin sessions written by handleLogout and consumed by trySessionAutoLogin.
     */
    private final Map<UUID, Session> activeSessions = new ConcurrentHashMap<>();

    /**
     * Message texts by key with colour codes already translated; rebuilt on every loadConfigValues
     * call.
     */
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    /**
     * These defaults equal the fallbacks in loadConfigValues, which the constructor runs at once,
     * so config values replace them immediately.
     */
    private int maxAttempts = 5;
    private boolean kickAfterFailedAttempts = true;
    private int loginTimeoutSeconds = 60;
    private int registerTimeoutSeconds = 120;
    private int kickIfNotLoggedInSeconds = 60;
    /**
     * Zero or less turns off both session recording on logout and session auto-login.
     */
    private int sessionTimeoutMinutes = 0;
    private int minPasswordLength = 4;
    private int maxPasswordLength = 32;

    public LoginManager(RisersSecurity plugin) {
        this.plugin = plugin;
        loadConfigValues();
    }

    /**
     * Re-reads the config file from disk, then rebuilds every setting and the whole message map.
     * Any missing key falls back to its coded default; for example, an absent
     * security.max-login-attempts gives 5.
     */
    public void loadConfigValues() {
        plugin.reloadConfig();
        // Cleared first so message keys removed from the config do not survive a reload; the
        // built-in defaults are put back below.
        messages.clear();

        maxAttempts = plugin.getConfig().getInt("security.max-login-attempts", 5);
        kickAfterFailedAttempts = plugin.getConfig().getBoolean("security.kick-after-failed-attempts", true);
        loginTimeoutSeconds = plugin.getConfig().getInt("security.login-timeout-seconds", 60);
        registerTimeoutSeconds = plugin.getConfig().getInt("security.register-timeout-seconds", 120);
        kickIfNotLoggedInSeconds = plugin.getConfig().getInt("security.kick-if-not-logged-in-seconds", 60);
        sessionTimeoutMinutes = plugin.getConfig().getInt("security.session-timeout-minutes", 0);
        minPasswordLength = plugin.getConfig().getInt("security.min-password-length", 4);
        maxPasswordLength = plugin.getConfig().getInt("security.max-password-length", 32);
        String rawPrefix = plugin.getConfig().getString("colors.prefix", "&8[&bRisersSecurity&8]&r");
        // The prefix is translated here and skipped by the loop below, so it is translated only
        // once.
        String prefix = ChatColor.translateAlternateColorCodes('&', rawPrefix);
        messages.put("prefix", prefix);
        messages.put("must-register", "&cYou need to register! Use /register <password> <confirmPassword>");
        messages.put("register-success", "&aSuccessfully registered! You are now logged in.");
        messages.put("login-success", "&aSuccessfully logged in!");
        messages.put("already-logged-in", "&cYou are already logged in!");
        messages.put("wrong-password", "&cWrong password!");
        messages.put("must-login", "&cYou need to login! Use /login <password>");
        messages.put("password-reset", "&aYour password has been reset by an admin. Please re-register.");
        // Placeholders such as {player}, {attempts}, {min} and {max} stay as written; getMessage
        // does not substitute them.
        messages.put("not-found", "&cPlayer {player} not found in database.");
        messages.put("reload-success", "&aRisersSecurity has been reloaded.");
        messages.put("login-attempts-remaining", "&cWrong password! {attempts} attempts remaining.");
        messages.put("too-many-attempts", "&cToo many failed attempts. You have been kicked.");
        messages.put("login-timeout", "&cYou took too long to login. You have been kicked.");
        messages.put("register-timeout", "&cYou took too long to register. You have been kicked.");
        messages.put("password-too-short", "&cPassword too short! Minimum {min} characters.");
        messages.put("password-too-long", "&cPassword too long! Maximum {max} characters.");
        messages.put("passwords-dont-match", "&cPasswords do not match!");
        messages.put("changepassword-success", "&aPassword changed successfully!");
        messages.put("no-permission", "&cYou do not have permission to use this command.");
        messages.put("player-only", "&cThis command can only be used by players.");
        messages.put("usage-register", "&cUsage: /register <password> <confirmPassword>");
        messages.put("usage-login", "&cUsage: /login <password>");
        messages.put("usage-changepassword", "&cUsage: /changepassword <oldPassword> <newPassword>");
        messages.put("usage-passwordreset", "&cUsage: /passwordreset <player>");
        messages.put("command-blocked", "&c[RisersSecurity] You must log in or register before using commands.");

        // Only direct children of the messages section are read, and they may override any
        // default, including the prefix; keys for which getString gives null are skipped.
        if (plugin.getConfig().isConfigurationSection("messages")) {
            for (String key : plugin.getConfig().getConfigurationSection("messages").getKeys(false)) {
                String val = plugin.getConfig().getString("messages." + key);
                if (val != null) {
                    messages.put(key, ChatColor.translateAlternateColorCodes('&', val));
                }
            }
        }
        // The built-in defaults that the messages section leaves are colour-translated in place;
        // translating its keys once more changes nothing.
        for (Map.Entry<String, String> entry : messages.entrySet()) {
            if (!entry.getKey().equals("prefix")) {
                entry.setValue(ChatColor.translateAlternateColorCodes('&', entry.getValue()));
            }
        }
    }

    public boolean isAuthenticated(Player player) {
        return authenticatedPlayers.contains(player.getUniqueId());
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticatedPlayers.contains(uuid);
    }

    /**
     * Adds or removes the UUID only, without the inventory, task and effect work that
     * markAsAuthenticated and handleLogout do.
     */
    public void setAuthenticated(UUID uuid, boolean auth) {
        if (auth) {
            authenticatedPlayers.add(uuid);
        } else {
            authenticatedPlayers.remove(uuid);
        }
    }

    /**
     * A missing or empty message gives an empty string without the prefix, not the prefix alone.
     * The prefix itself is returned once, without a second prefix in front.
     */
    public String getMessage(String key) {
        String msg = messages.get(key);
        if (msg == null || msg.isEmpty()) {
            return "";
        }
        String prefix = key.equals("prefix") ? "" : messages.getOrDefault("prefix", "");
        return prefix + msg;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public boolean isKickAfterFailedAttempts() {
        return kickAfterFailedAttempts;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public int getMaxPasswordLength() {
        return maxPasswordLength;
    }

    /**
     * Gives 0 for a player with no recorded failures.
     */
    public int getFailedAttempts(UUID uuid) {
        return failedAttempts.getOrDefault(uuid, 0);
    }

    public void incrementFailedAttempts(UUID uuid) {
        // The first failure stores 1; each later call stores the previous count plus one.
        failedAttempts.put(uuid, getFailedAttempts(uuid) + 1);
    }

    public void resetFailedAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
    }

    /**
     * put alone does not cancel a task already stored for this UUID; startLoginTimeout calls
     * cancelTimeoutTask before scheduling a new one.
     */
    public void registerTimeoutTask(UUID uuid, BukkitTask task) {
        timeoutTasks.put(uuid, task);
    }

    public void cancelTimeoutTask(UUID uuid) {
        // Removing before cancelling means a second call finds nothing and does nothing.
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    public void recordJoinTime(UUID uuid) {
        joinTimes.put(uuid, System.currentTimeMillis());
    }

    /**
     * Boxed, so a player with no recorded join gives null rather than 0.
     */
    public Long getJoinTime(UUID uuid) {
        return joinTimes.get(uuid);
    }

    public void savePreAuthLocation(UUID uuid, Location location) {
        joinLocations.put(uuid, location);
    }

    /**
     * Returns the database manager's future unchanged; the callers in this class switch to the
     * server thread with runTask before using the Bukkit API.
     */
    public CompletableFuture<Boolean> isRegistered(UUID uuid) {
        return plugin.getDatabaseManager().isRegistered(uuid);
    }

    public void startActionBarReminder(Player player) {
        UUID uuid = player.getUniqueId();

        // Any running reminder is cancelled first, so repeated calls replace the stored reminder
        // instead of stacking more of them.
        BukkitTask existing = actionBarTasks.remove(uuid);
        if (existing != null) {
            existing.cancel();
        }

        isRegistered(uuid).thenAccept(registered -> {

            // Bukkit player and scheduler calls belong on the server thread, so the future's
            // callback hands its work to runTask.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Checked again because the lookup may finish after the player has left or has
                // already logged in.
                if (!player.isOnline() || isAuthenticated(player)) {
                    return;
                }

                // The registered flag is captured once, so the text chosen here stays the same for
                // the task's whole life; the task stops itself when the player leaves or
                // authenticates.
                BukkitTask task = new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (!player.isOnline() || isAuthenticated(player)) {
                            cancel();
                            return;
                        }

                        if (registered) {
                            player.sendActionBar(
                                    ChatColor.translateAlternateColorCodes('&',
                                            "&eType &a/login <password> &eto continue")
                            );
                        } else {
                            player.sendActionBar(
                                    ChatColor.translateAlternateColorCodes('&',
                                            "&eType &a/register <password> <confirmPassword> &eto create an account")
                            );
                        }
                    }
                }.runTaskTimer(plugin, 0L, 60L);

                // Stored so markAsAuthenticated and handleLogout can cancel it; the timer above
                // fires at once and then every 60 ticks, about every 3 seconds at 20 ticks per
                // second.
                actionBarTasks.put(uuid, task);
            });
        });
    }

    /**
     * Schedules a one-shot kick for a player who stays unauthenticated: registered players get
     * loginTimeoutSeconds and unregistered ones get registerTimeoutSeconds, 60 and 120 by default.
     */
    public void startLoginTimeout(Player player) {
        UUID uuid = player.getUniqueId();
        // Cancelled before the async lookup, so an earlier timeout cannot fire while the new one
        // is being set up.
        cancelTimeoutTask(uuid);

        isRegistered(uuid).thenAccept(registered -> {

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline() || isAuthenticated(player)) {
                    return;
                }

                int timeoutSecs;
                String kickMsgKey;
                if (registered) {
                    timeoutSecs = loginTimeoutSeconds;
                    kickMsgKey = "login-timeout";
                } else {
                    timeoutSecs = registerTimeoutSeconds;
                    kickMsgKey = "register-timeout";
                }

                // A value of 0 or less means no timeout, so no task is scheduled or stored.
                if (timeoutSecs > 0) {
                    // The delay is timeoutSecs * 20L ticks, computed as a long; the default 60
                    // seconds gives 1200 ticks. The task checks again that the player is online
                    // and unauthenticated, so someone who logged in meanwhile is not kicked.
                    BukkitTask task = new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (player.isOnline() && !isAuthenticated(player)) {
                                player.kickPlayer(getMessage(kickMsgKey));
                            }
                        }
                    }.runTaskLater(plugin, timeoutSecs * 20L);

                    timeoutTasks.put(uuid, task);
                }
            });
        });
    }

    // Logs the player back in if they rejoin from the same IP within the session timeout
    public boolean trySessionAutoLogin(Player player) {
        // Auto-login is off when the timeout is 0 or less.
        if (sessionTimeoutMinutes <= 0) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        // The session is removed before any check, so it can be used at most once, even when the
        // IP differs or the session has expired.
        Session session = activeSessions.remove(uuid);
        if (session == null) {
            return false;
        }

        // With no socket address the IP cannot be compared, so no auto-login takes place.
        if (player.getAddress() == null) {
            return false;
        }

        // Compares the textual host address only; the port is not part of it.
        String currentIp = player.getAddress().getAddress().getHostAddress();
        if (!currentIp.equals(session.getIpAddress())) {
            return false;
        }

        long elapsed = System.currentTimeMillis() - session.getLogoutTime();
        // Minutes are converted to milliseconds as a long. With 5 minutes the limit is 300000 ms,
        // so a rejoin 240000 ms after logout passes and one 360000 ms after does not.
        if (elapsed <= sessionTimeoutMinutes * 60L * 1000L) {
            // Goes through the full markAsAuthenticated path with authType "login", so the login
            // effects and title play as well.
            markAsAuthenticated(player, "login");
            player.sendMessage(getMessage("login-success"));
            return true;
        }

        return false;
    }

    /**
     * Cleans up a leaving player. An unauthenticated player first gets the cached inventory back;
     * an authenticated one, while sessions are on, gets a Session with the current IP and time.
     */
    public void handleLogout(Player player) {
        UUID uuid = player.getUniqueId();
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        BukkitTask barTask = actionBarTasks.remove(uuid);
        if (barTask != null) {
            barTask.cancel();
        }

        // Must run before authenticatedPlayers is cleared below, because the branch taken depends
        // on the current state.
        if (!isAuthenticated(player)) {
            restoreInventory(player);
        }
        else if (sessionTimeoutMinutes > 0 && player.getAddress() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            activeSessions.put(uuid, new Session(ip, System.currentTimeMillis()));
        }

        // Every per-player entry is dropped, so only a stored Session carries over to the next
        // join.
        authenticatedPlayers.remove(uuid);
        failedAttempts.remove(uuid);
        cancelTimeoutTask(uuid);
        joinLocations.remove(uuid);
        joinTimes.remove(uuid);
        savedInventories.remove(uuid);
        savedArmor.remove(uuid);
        savedExtra.remove(uuid);
    }

    /**
     * Lifts the pre-login state for a player who registered or logged in: cancels the reminder and
     * the timeout, removes blindness and slowness, restores the cached inventory and teleports to
     * the saved location if there is one.
     */
    public void markAsAuthenticated(Player player, String authType) {
        UUID uuid = player.getUniqueId();
        BukkitTask barTask = actionBarTasks.remove(uuid);
        if (barTask != null) {
            barTask.cancel();
        }
        cancelTimeoutTask(uuid);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.SLOW);
        restoreInventory(player);
        Location preAuthLoc = joinLocations.get(uuid);
        if (preAuthLoc != null) {
            player.teleport(preAuthLoc);
        }
        joinLocations.remove(uuid);
        // Added before revealPlayer runs, because revealPlayer shows other players to this one
        // only when they are authenticated.
        authenticatedPlayers.add(uuid);
        failedAttempts.remove(uuid);
        // Compared case-insensitively; an authType other than register or login plays no effects,
        // but the title is still sent.
        if (authType.equalsIgnoreCase("register")) {
            plugin.getParticleManager().playRegisterEffects(player);
        } else if (authType.equalsIgnoreCase("login")) {
            plugin.getParticleManager().playLoginEffects(player);
        }
        // Title timings are in ticks: at 20 ticks per second that is a 0.5 s fade-in, 3.5 s on
        // screen and a 1 s fade-out.
        int fadeIn = 10;
        int stay = 70;
        int fadeOut = 20;
        String title = ChatColor.translateAlternateColorCodes('&', "&a&l✔ AUTHENTICATED");
        String sub = ChatColor.translateAlternateColorCodes('&', "&7Welcome to the server!");
        player.sendTitle(title, sub, fadeIn, stay, fadeOut);
        revealPlayer(player);
    }

    /**
     * First makes the player visible to everyone online, then shows the player only those online
     * players who are authenticated; unauthenticated players are not shown to them by this method.
     */
    private void revealPlayer(Player player) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.showPlayer(plugin, player);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (isAuthenticated(online)) {
                player.showPlayer(plugin, online);
            }
        }
    }

    /**
     * Storage, armour and extra slots are saved as separate sections before clearing, so
     * restoreInventory can set each one back on its own.
     */
    public void cacheAndClearInventory(Player player) {
        UUID uuid = player.getUniqueId();
        savedInventories.put(uuid, player.getInventory().getStorageContents());
        savedArmor.put(uuid, player.getInventory().getArmorContents());
        savedExtra.put(uuid, player.getInventory().getExtraContents());
        player.getInventory().clear();
    }

    /**
     * Removes the saved arrays as it reads them, so a second call sets nothing; a section that was
     * never saved is left as it is. updateInventory runs in every case to resend the contents to
     * the client.
     */
    public void restoreInventory(Player player) {
        UUID uuid = player.getUniqueId();
        ItemStack[] storage = savedInventories.remove(uuid);
        ItemStack[] armor = savedArmor.remove(uuid);
        ItemStack[] extra = savedExtra.remove(uuid);
        if (storage != null) {
            player.getInventory().setStorageContents(storage);
        }
        if (armor != null) {
            player.getInventory().setArmorContents(armor);
        }
        if (extra != null) {
            player.getInventory().setExtraContents(extra);
        }
        player.updateInventory();
    }

    /**
     * Immutable record of one logout: the host address string and the logout time in epoch
     * milliseconds.
     */
    public static class Session {
        private final String ipAddress;
        private final long logoutTime;

        public Session(String ipAddress, long logoutTime) {
            this.ipAddress = ipAddress;
            this.logoutTime = logoutTime;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public long getLogoutTime() {
            return logoutTime;
        }
    }
}
