/*
 * Drives the whole plug-in end to end. Each test may write an edited config.yml into a temporary
 * folder, then loads the compiled classes into a test Server whose console and player output all
 * go to one byte buffer, and then types console lines. run and await tick the server until an
 * expected text appears, and ticks advances a fixed number of ticks. Both return and clear the
 * output gathered since the previous call, so each check sees only what its step produced.
 * rejoinWithDiamond and unwritableData build two states that several tests share: a registered
 * player held at the login gate with an item, and a data file that cannot be saved.
 */
package IXBETOR.risersSecurity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Starts the plug-in in the stand-in server as the server does, and reads what the players see.
 */
class RisersSecurityTest
{

    /**
     * The prefix every plug-in message starts with, already in § colour codes.
     */
    private static final String PREFIX = "§8[§bRisersSecurity§8]§r";

    /**
     * JUnit gives each test a new empty folder, so config.yml and playerdata.yml never carry over
     * between tests.
     */
    @TempDir
    File folder;
    /**
     * All server output collects here; await reads it, and ticks hands it back and clears it.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Server server;

    /** Starts the server; each pair of texts is replaced in the default config.yml first. */
    private void start(String... configChanges) throws Exception
    {
        Path config = folder.toPath().resolve("plugins/RisersSecurity/config.yml");
        // The default config is read from the build output, so the build must have run first; with
        // no changes nothing is written, and the plug-in writes its own default on enable, as the
        // first test checks.
        if (configChanges.length > 0) change(config, Files.readString(Path.of("target/classes/config.yml")), configChanges);
        server = new Server(folder, new PrintStream(bytes, true, UTF_8));
        server.load(new File("target/classes"));
    }

    private static void change(Path file, String text, String... changes) throws Exception
    {
        // Changes must come in pairs of old and new text, applied in order; replace changes every
        // occurrence, and a text that is not found is left without error.
        for (int i = 0; i < changes.length; i += 2) text = text.replace(changes[i], changes[i + 1]);
        // Before the first start the plug-in folder does not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs a console line, then waits for the text as await does. */
    private String run(String line, String expected) throws Exception
    {
        server.run(line);
        return await(expected);
    }

    /** Ticks until the output holds the text, waiting at most 10 s for async work; returns the output since the last call. */
    private String await(String expected) throws Exception
    {
        // Ten seconds in nanoseconds; nanoTime is not moved by wall-clock changes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!bytes.toString(UTF_8).contains(expected))
        {
            // On timeout the failure shows all output not yet consumed.
            assertTrue(System.nanoTime() < end, "no '" + expected + "' in:\n" + bytes.toString(UTF_8));
            server.tick();
            // The short sleep gives asynchronous work, such as the registration lookup, time to
            // finish between ticks.
            Thread.sleep(2);
        }
        // ticks(0) runs no tick and only returns and clears the buffer, so the awaited text is in
        // what is returned.
        return ticks(0);
    }

    /** Runs that many ticks; returns the output since the last call. */
    private String ticks(int count)
    {
        for (int tick = 0; tick < count; tick++) server.tick();
        String out = bytes.toString(UTF_8);
        // This reset is what limits each returned text to the output since the previous call.
        bytes.reset();
        return out;
    }

    /** A registered, logged-in player with a diamond, who quits and joins again. */
    private String rejoinWithDiamond(String name) throws Exception
    {
        run("join " + name + " 10.0.0.1", "need to register");
        run(name + " /register secret secret", "Successfully registered!");
        run("give " + name + " diamond", name + " inventory: DIAMOND x1");
        run("quit " + name, "left the game");
        // With the default session-timeout-minutes of 0, the same address does not log him in
        // again, so this join ends at the login gate; only its output is returned.
        return run("join " + name + " 10.0.0.1", "need to login");
    }

    /** Puts a folder where playerdata.yml is, so that saving it fails. */
    private void unwritableData() throws Exception
    {
        Path data = folder.toPath().resolve("plugins/RisersSecurity/playerdata.yml");
        // The file must exist, which holds after start because enable writes it; Files.delete
        // throws otherwise.
        Files.delete(data);
        Files.createDirectory(data);
    }

    @Test
    void enableWritesFilesAndAnswersTheFiveCommands() throws Exception
    {
        start();
        assertTrue(new File(folder, "plugins/RisersSecurity/config.yml").isFile());
        assertTrue(new File(folder, "plugins/RisersSecurity/playerdata.yml").isFile());
        // Console lines run without a player, so the player-only commands refuse.
        run("/register a a", "Console: " + PREFIX + "§cThis command can only be used by players.");
        run("/login a", "only be used by players");
        run("/changepassword a b", "only be used by players");
        run("/passwordreset", "Console: " + PREFIX + "§cUsage: /passwordreset <player>");
        run("/riserssecurity", "Usage: /riserssecurity reload");
    }

    @Test
    void joinHoldsPlayersUntilTheyAuthenticate() throws Exception
    {
        start();
        run("join Bob 10.0.0.2", "need to register");
        run("Bob /register secret secret", "Successfully registered!");
        // Bob is online and logged in when Alice rejoins, so hiding in both directions must show
        // up in her rejoin output.
        String out = rejoinWithDiamond("Alice");
        assertTrue(out.contains("Bob can no longer see Alice") && out.contains("Alice can no longer see Bob"), out);
        // She held a diamond before quitting, so an empty inventory shows it was cached and
        // cleared.
        assertTrue(out.contains("Alice inventory: empty"), out);
        assertTrue(out.contains("Alice potion effect added: BLINDNESS") && out.contains("Alice potion effect added: SLOW"), out);
        assertTrue(out.contains("Alice chat: " + PREFIX + "§cYou need to login! Use /login <password>"), out);
        // The action bar comes from a scheduled reminder, so it needs ticks and is awaited instead
        // of read from the join output.
        await("Alice action bar: §eType §a/login <password> §eto continue");
        out = run("join Carol 10.0.0.3", "Carol chat: " + PREFIX + "§cYou need to register!");
        // Although Bob is logged in, he still loses sight of the new player Carol.
        assertTrue(out.contains("Bob can no longer see Carol"), out);
        await("Carol action bar: §eType §a/register <password> <confirmPassword> §eto create an account");
    }

    @Test
    void loginTimeoutKicksAndGivesItemsBack() throws Exception
    {
        start("login-timeout-seconds: 60", "login-timeout-seconds: 1");
        rejoinWithDiamond("Alice");
        // One second is 20 ticks from the join.
        assertFalse(ticks(10).contains("was kicked"));
        String out = ticks(20);
        assertTrue(out.contains("Alice was kicked: " + PREFIX + "§cYou took too long to login."), out);
        // The restored diamond is printed after the kick message, so the items come back only once
        // the kick happens.
        assertTrue(out.indexOf("Alice inventory: DIAMOND x1") > out.indexOf("was kicked"), out);
    }

    @Test
    void onlyLoginAndRegisterPassBeforeLogin() throws Exception
    {
        start();
        run("join Alice 10.0.0.1", "need to register");
        // The filter cancels the command before its own permission check can run, so no permission
        // message appears.
        String out = run("Alice /riserssecurity reload", "Alice chat: " + PREFIX + "§c[RisersSecurity] You must log in or register before using commands.");
        assertFalse(out.contains("permission"), out);
        // /login passes the filter; an unregistered player is told to register instead.
        assertFalse(run("Alice /login secret", "need to register").contains("must log in"));
        // With one argument, /register reaches its own usage text, which shows it was not blocked
        // either.
        assertFalse(run("Alice /register secret", "§cUsage: /register").contains("must log in"));
    }

    @Test
    void registerChecksPasswordsAndStoresTheHash() throws Exception
    {
        start();
        run("join Bob 10.0.0.2", "need to register");
        run("Bob /register secret secret", "Successfully registered!");
        run("join Alice 10.0.0.1", "need to register");
        run("Alice /register abc abc", "Password too short! Minimum 4 characters.");
        // 33 characters, one over the maximum of 32.
        run("Alice /register " + "a".repeat(33) + " " + "a".repeat(33), "Password too long! Maximum 32 characters.");
        run("Alice /register secret other", "Passwords do not match!");
        String out = run("Alice /register hidden hidden", "Alice chat: " + PREFIX + "§aSuccessfully registered! You are now logged in.");
        assertTrue(out.contains("Alice potion effect removed: BLINDNESS") && out.contains("Alice potion effect removed: SLOW"), out);
        assertTrue(out.contains("Bob can see Alice again") && out.contains("Alice can see Bob again"), out);
        String data = Files.readString(folder.toPath().resolve("plugins/RisersSecurity/playerdata.yml"));
        // Cuts the text from Alice's UUID key, takes what follows the first "password: " after it,
        // and keeps that line only, which is her stored hash.
        String hash = data.substring(data.indexOf(Player.uuidOf("Alice") + ":")).split("password: ")[1].split("\n")[0];
        // checkpw proves the stored value is a BCrypt hash of the password, and the plain password
        // appears nowhere in the file.
        assertTrue(BCrypt.checkpw("hidden", hash) && !data.contains("hidden"), data);
        run("Alice /register hidden hidden", "You are already logged in!");
        run("quit Alice", "left the game");
        run("join Alice 10.0.0.1", "need to login");
        run("Alice /register hidden hidden", "You are already registered! Use /login <password>");
        // From here on every save fails, so a new registration reports the error.
        unwritableData();
        run("join Carol 10.0.0.3", "need to register");
        run("Carol /register secret secret", "An error occurred during registration.");
    }

    @Test
    void loginCountsAttemptsAndKicksAtTheLimit() throws Exception
    {
        start("max-login-attempts: 5", "max-login-attempts: 2");
        rejoinWithDiamond("Alice");
        run("Alice /login", "§cUsage: /login <password>");
        // With a limit of 2, the first wrong password leaves 1.
        run("Alice /login wrong", "Wrong password! 1 attempts remaining.");
        String out = run("Alice /login wrong", "Alice left the game");
        assertTrue(out.contains("Alice was kicked: " + PREFIX + "§cToo many failed attempts."), out);
        // The kick does not lock the account: he can rejoin and log in, and the diamond cached
        // again at this join comes back at login.
        run("join Alice 10.0.0.1", "need to login");
        out = run("Alice /login secret", "Alice chat: " + PREFIX + "§aSuccessfully logged in!");
        assertTrue(out.contains("Alice inventory: DIAMOND x1"), out);
    }

    @Test
    void changePasswordNeedsTheOldOne() throws Exception
    {
        start();
        run("join Alice 10.0.0.1", "need to register");
        // Before login, the command filter stops /changepassword, not the command itself.
        run("Alice /changepassword secret longer", "You must log in or register before using commands.");
        run("Alice /register secret secret", "Successfully registered!");
        run("Alice /changepassword secret", "§cUsage: /changepassword <oldPassword> <newPassword>");
        run("Alice /changepassword secret abc", "Password too short! Minimum 4 characters.");
        run("Alice /changepassword wrong longer", "Alice chat: " + PREFIX + "§cWrong password!");
        run("Alice /changepassword secret longer", "Password changed successfully!");
        run("quit Alice", "left the game");
        run("join Alice 10.0.0.1", "need to login");
        // The old password now fails; with the default limit of 5, one failure leaves 4.
        run("Alice /login secret", "4 attempts remaining");
        run("Alice /login longer", "Successfully logged in!");
        unwritableData();
        // Saving fails here, so the change is reported as failed.
        run("Alice /changepassword longer newest", "Failed to update password.");
    }

    @Test
    void passwordResetIsForAdminsAndMakesThePlayerRegisterAgain() throws Exception
    {
        start();
        run("join Bob 10.0.0.2", "need to register");
        run("Bob /register secret secret", "Successfully registered!");
        run("Bob /passwordreset Bob", "Bob chat: " + PREFIX + "§cYou do not have permission to use this command.");
        // Nobody never joined, so there is no record to reset.
        run("/passwordreset Nobody", "Console: " + PREFIX + "§cPlayer Nobody not found in database.");
        // The lower-case name still finds Bob, so the lookup ignores case, and the message repeats
        // the name as typed.
        String out = run("/passwordreset bob", "has been reset.");
        assertTrue(out.contains("Bob was kicked: " + PREFIX + "§aYour password has been reset by an admin."), out);
        assertTrue(out.contains("Console: " + PREFIX + "§aPassword for bob has been reset."), out);
        // After the reset, Bob is asked to register, not to log in.
        run("join Bob 10.0.0.2", "Bob chat: " + PREFIX + "§cYou need to register!");
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception
    {
        start();
        // Op status is kept by UUID, so it can be given before Bob joins.
        server.run("op Bob");
        run("join Bob 10.0.0.2", "need to register");
        run("join Carol 10.0.0.3", "need to register");
        // Tab completion does not pass through the command filter, so it works before login, and
        // the upper-case RE still matches reload.
        run("tab Bob /riserssecurity RE", "Bob tab completions: [reload]");
        // Carol is not op, so she gets no completion.
        run("tab Carol /riserssecurity RE", "Carol tab completions: []");
        run("/riserssecurity", "Console: " + PREFIX + "§cUsage: /riserssecurity reload");
        Path config = folder.toPath().resolve("plugins/RisersSecurity/config.yml");
        // The messages section then leaves password-too-short to its built-in default.
        change(config, Files.readString(config), "min-password-length: 4", "min-password-length: 8",
                "  password-too-short: \"&cPassword too short! Minimum {min} characters.\"\n", "");
        run("/riserssecurity reload", "RisersSecurity has been reloaded.");
        // Bob never logged in, so his command runs, and the new minimum of 8 rejects the
        // six-letter secret, with 8 filled into the built-in text.
        run("Bob /register secret secret", "Bob chat: " + PREFIX + "§cPassword too short! Minimum 8 characters.");
    }

    @Test
    void sessionLogsInFromTheSameAddressOnly() throws Exception
    {
        // Raising the session timeout from its default of 0 to 5 turns on session login.
        start("session-timeout-minutes: 0", "session-timeout-minutes: 5");
        run("join Alice 10.0.0.1", "need to register");
        run("Alice /register secret secret", "Successfully registered!");
        run("give Alice diamond", "DIAMOND x1");
        run("quit Alice", "left the game");
        String out = run("join Alice 10.0.0.1", "Successfully logged in!");
        // A session login skips the gate entirely: no blindness, and the inventory is never
        // cleared.
        assertFalse(out.contains("BLINDNESS") || out.contains("inventory: empty"), out);
        run("quit Alice", "left the game");
        // From another address the session does not apply, and the player is gated as usual.
        run("join Alice 10.0.0.9", "need to login");
        // Quitting gives back the diamond cached at this gated join.
        assertTrue(run("quit Alice", "left the game").contains("Alice inventory: DIAMOND x1"));
    }

    @Test
    void disabledLoginCommandShowsItsUsage() throws Exception
    {
        start("login-command: true", "login-command: false");
        rejoinWithDiamond("Alice");
        // Unlike the prefixed usage at 263, this text has no prefix, as Command.execute prints the
        // plugin.yml usage when the executor returns false.
        run("Alice /login secret", "Alice chat: Usage: /login <password>");
    }

    @Test
    void stopGivesItemsBackAndPasswordsSurviveARestart() throws Exception
    {
        start();
        rejoinWithDiamond("Alice");
        // stop only runs onDisable while Alice is still gated, so disabling gives her cached
        // diamond back.
        server.stop();
        assertTrue(bytes.toString(UTF_8).contains("Alice inventory: DIAMOND x1"));
        // The second start reuses the same folder, so the first run's playerdata.yml is read
        // again.
        start();
        run("join Alice 10.0.0.1", "need to login");
        run("Alice /login secret", "Successfully logged in!");
    }
}
