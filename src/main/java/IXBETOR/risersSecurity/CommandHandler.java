/*
 * Handles the plugin's player and admin commands, plus tab completion for the admin command.
 * onCommand routes each command by its lowercased name, checks a per-command config toggle and,
 * for player commands, that the sender is a Player, then hands off to a handler. The handlers read
 * and write player records through DatabaseManager futures and run BCrypt hashing and checks as
 * async scheduler tasks. They return to the server thread with runTask before changing
 * authentication state, playing particle effects or sending the final message. LoginManager
 * supplies the messages, length limits, attempt counts and authentication state.
 */
package IXBETOR.risersSecurity;

import org.mindrot.jbcrypt.BCrypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CommandHandler implements CommandExecutor, TabCompleter
{

    /**
     * Owning plugin; each handler fetches the managers and config from it on every call instead of
     * caching them.
     */
    private final RisersSecurity plugin;


    public CommandHandler(RisersSecurity plugin) {this.plugin = plugin;}


    /**
     * Returns true whenever a handler ran, even if it rejected the input with its own message. It
     * returns false, which makes Bukkit show the command's usage text, only for a command switched
     * off in config or a name not matched here.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String @NotNull [] args)
    {
        plugin.getLogger().info("Command received: " + label);

        String cmdName = cmd.getName().toLowerCase();
        LoginManager lm = plugin.getLoginManager();

        if (cmdName.equals("passwordreset"))
        {
            // Toggle keys default to true, so a config without these keys leaves each toggled
            // command enabled.
            if (!plugin.getConfig().getBoolean("commands.passwordreset-command", true)) return false;
            handlePasswordReset(sender, args);
            return true;
        }
        else if (cmdName.equals("riserssecurity"))
        {
            handleRisersSecurityAdmin(sender, args);
            return true;
        }
        else if (cmdName.equals("register"))
        {
            if (!plugin.getConfig().getBoolean("commands.register-command", true)) return false;
            // Console and command blocks get the player-only message and a true result, so
            // Bukkit's usage text is not shown as well.
            if (!(sender instanceof Player player)) { sender.sendMessage(lm.getMessage("player-only")); return true; }
            handleRegister(player, args);
            return true;
        }
        else if (cmdName.equals("login"))
        {
            if (!plugin.getConfig().getBoolean("commands.login-command", true)) return false;
            if (!(sender instanceof Player player)) { sender.sendMessage(lm.getMessage("player-only")); return true; }
            handleLogin(player, args);
            return true;
        }
        else if (cmdName.equals("changepassword"))
        {
            if (!plugin.getConfig().getBoolean("commands.changepassword-command", true)) return false;
            if (!(sender instanceof Player player)) { sender.sendMessage(lm.getMessage("player-only")); return true; }
            handleChangePass(player, args);
            return true;
        }
        return false;
    }


    /**
     * Registers a new account: checks the local auth state, asks the database whether the UUID is
     * already registered, validates the two arguments, then hashes and stores the record. Only a
     * successful save marks the player authenticated, with reason register.
     */
    private void handleRegister(Player player, String[] args)
    {
        UUID uuid = player.getUniqueId();
        LoginManager lm = plugin.getLoginManager();
        DatabaseManager db = plugin.getDatabaseManager();

        if (lm.isAuthenticated(player)) { player.sendMessage(lm.getMessage("already-logged-in")); return; }

        // This callback runs on the thread that completed the supplyAsync future rather than the
        // server thread, so the checks and rejection messages below happen there; only the final
        // outcome is rescheduled onto the server thread.
        db.isRegistered(uuid).thenAccept(registered -> {
            if (registered) { player.sendMessage(lm.getMessage("already-registered")); return; }
            if (args.length < 2) { player.sendMessage(lm.getMessage("usage-register")); return; }

            String password = args[0];
            String confirmPassword = args[1];

            int min = lm.getMinPasswordLength();
            int max = lm.getMaxPasswordLength();

            // Length is checked before the confirmation match, so with min 6 the arguments abc and
            // abc fail as too short even though they agree.
            if (password.length() < min) { player.sendMessage(lm.getMessage("password-too-short").replace("{min}", String.valueOf(min))); return; }
            if (password.length() > max) { player.sendMessage(lm.getMessage("password-too-long").replace("{max}", String.valueOf(max))); return; }
            if (!password.equals(confirmPassword)) { player.sendMessage(lm.getMessage("passwords-dont-match")); return; }

            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                // gensalt gives a fresh random salt, so hashing the same password twice yields
                // different strings and stored hashes can only be compared through checkpw.
                String hashed = BCrypt.hashpw(password, BCrypt.gensalt());
                db.registerPlayer(uuid, player.getName(), hashed).thenAccept(success -> {
                    // Switches back to the server thread before the player's auth state is changed
                    // and the result is sent.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (success) {
                            lm.markAsAuthenticated(player, "register");
                            player.sendMessage(lm.getMessage("register-success"));
                        } else {
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cAn error occurred during registration. Please contact an administrator."));
                        }
                    });
                });
            });
        });
    }

    /**
     * Logs in a registered player by checking the given password against the stored BCrypt hash. A
     * match marks the player authenticated with reason login; a miss raises the failure counter,
     * then warns or kicks the player.
     */
    private void handleLogin(Player player, String[] args)
    {
        UUID uuid = player.getUniqueId();
        LoginManager lm = plugin.getLoginManager();
        DatabaseManager db = plugin.getDatabaseManager();

        if (lm.isAuthenticated(player)) { player.sendMessage(lm.getMessage("already-logged-in")); return; }

        db.isRegistered(uuid).thenAccept(registered -> {
            if (!registered) { player.sendMessage(lm.getMessage("must-register")); return; }
            if (args.length < 1) { player.sendMessage(lm.getMessage("usage-login")); return; }

            String password = args[0];

            db.getPasswordHash(uuid).thenAccept(hash -> {
                // A null hash means the entry has no password, for example because a reset removed
                // it after the registered check passed.
                if (hash == null) { player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cError fetching your credentials. Please try reconnecting.")); return; }

                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    // BCrypt checking is deliberately slow, so it runs as an async task and only
                    // the result goes back to the server thread.
                    boolean matches = BCrypt.checkpw(password, hash);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (matches) {
                            lm.markAsAuthenticated(player, "login");
                            player.sendMessage(lm.getMessage("login-success"));
                        } else {
                            // The counter is raised before it is read, so the current miss counts.
                            // Example: with max 3, the third wrong try gives left 0, which kicks
                            // when kicking is enabled; otherwise effects play with 0 and
                            // wrong-password is sent. With kicking off, left keeps falling below
                            // zero on later misses.
                            lm.incrementFailedAttempts(uuid);
                            int attempts = lm.getFailedAttempts(uuid);
                            int max = lm.getMaxAttempts();
                            int left = max - attempts;

                            if (lm.isKickAfterFailedAttempts() && left <= 0) {
                                player.kickPlayer(lm.getMessage("too-many-attempts"));
                            } else {
                                plugin.getParticleManager().playFailedLoginEffects(player, left);
                                if (left > 0) player.sendMessage(lm.getMessage("login-attempts-remaining").replace("{attempts}", String.valueOf(left)));
                                else player.sendMessage(lm.getMessage("wrong-password"));
                            }
                        }
                    });
                });
            });
        });
    }

    /**
     * Changes the password of an authenticated player. Only the new password's length is
     * validated, the old password is verified against the stored hash on an async task, and a
     * freshly salted hash is written through updatePassword.
     */
    private void handleChangePass(Player player, String[] args)
    {
        UUID uuid = player.getUniqueId();
        LoginManager lm = plugin.getLoginManager();
        DatabaseManager db = plugin.getDatabaseManager();

        // Unauthenticated players get command-blocked instead of a usage hint, whatever arguments
        // they give.
        if (!lm.isAuthenticated(player)) { player.sendMessage(lm.getMessage("command-blocked")); return; }
        if (args.length < 2) { player.sendMessage(lm.getMessage("usage-changepassword")); return; }

        String oldPassword = args[0];
        String newPassword = args[1];

        int min = lm.getMinPasswordLength();
        int max = lm.getMaxPasswordLength();

        if (newPassword.length() < min) { player.sendMessage(lm.getMessage("password-too-short").replace("{min}", String.valueOf(min))); return; }
        if (newPassword.length() > max) { player.sendMessage(lm.getMessage("password-too-long").replace("{max}", String.valueOf(max))); return; }

        db.getPasswordHash(uuid).thenAccept(hash -> {
            if (hash == null) { player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cError fetching credentials.")); return; }
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean matches = BCrypt.checkpw(oldPassword, hash);
                // A wrong old password ends here with nothing written; unlike login, no failed
                // attempt is counted.
                if (!matches) { plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(lm.getMessage("wrong-password"))); return; }

                String newHash = BCrypt.hashpw(newPassword, BCrypt.gensalt());
                // This is false when the player's entry no longer exists, for example after a
                // reset that happened between the hash fetch and this update, or when the data
                // file could not be written.
                db.updatePassword(uuid, newHash).thenAccept(success -> {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (success) {
                            plugin.getParticleManager().playChangePassEffects(player);
                            player.sendMessage(lm.getMessage("changepassword-success"));
                        } else player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to update password."));
                    });
                });
            });
        });
    }


    /**
     * Admin-only. It deletes the named player's whole record, not just the hash, so the player
     * must register again. The lookup and the save run synchronously on the calling thread.
     */
    private void handlePasswordReset(CommandSender sender, String[] args)
    {
        LoginManager lm = plugin.getLoginManager();
        if (!sender.hasPermission("riserssecurity.admin")) { sender.sendMessage(lm.getMessage("no-permission")); return; }
        if (args.length < 1) { sender.sendMessage(lm.getMessage("usage-passwordreset")); return; }

        String targetPlayerName = args[0];
        DatabaseManager db = plugin.getDatabaseManager();

        UUID resetUuid = db.resetPasswordByName(targetPlayerName);

        if (resetUuid != null)
        {
            Player onlineTarget = Bukkit.getPlayer(resetUuid);
            // An online target has its authentication cleared and is kicked with the
            // password-reset message; an offline target only loses the stored record.
            if (onlineTarget != null && onlineTarget.isOnline())
            {
                lm.setAuthenticated(resetUuid, false);
                onlineTarget.kickPlayer(lm.getMessage("password-reset"));
            }

            // Echoes the name as typed, not the stored casing, because the lookup ignores case.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', lm.getMessage("prefix") + "&aPassword for " + targetPlayerName + " has been reset."));
        }
        else
        {

            // A null result means no stored name matched, ignoring case.
            sender.sendMessage(lm.getMessage("not-found").replace("{player}", targetPlayerName));
        }
    }


    /**
     * reload is the only subcommand, and any other or missing argument prints the usage line.
     * Reload refreshes LoginManager's config values first, then re-reads the data file and
     * rebuilds the name index.
     */
    private void handleRisersSecurityAdmin(CommandSender sender, String[] args)
    {
        LoginManager lm = plugin.getLoginManager();
        if (!sender.hasPermission("riserssecurity.admin")) { sender.sendMessage(lm.getMessage("no-permission")); return; }

        if (args.length >= 1 && args[0].equalsIgnoreCase("reload"))
        {
            lm.loadConfigValues();
            plugin.getDatabaseManager().reload();
            sender.sendMessage(lm.getMessage("reload-success"));
            return;
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', lm.getMessage("prefix") + "&cUsage: /riserssecurity reload"));
    }


    @NotNull
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, String[] args)
    {
        String cmdName = cmd.getName().toLowerCase();
        // Suggestions are given only for the first argument of riserssecurity and only to
        // admin-permission holders; every other case gets an empty list.
        if (cmdName.equals("riserssecurity") && sender.hasPermission("riserssecurity.admin") && args.length == 1)
        {
            List<String> list = new ArrayList<>();
            // Case-insensitive prefix match: an empty argument or "RE" suggests reload, "x"
            // suggests nothing.
            if ("reload".startsWith(args[0].toLowerCase())) list.add("reload");
            return list;
        }
        return Collections.emptyList();
    }
}
