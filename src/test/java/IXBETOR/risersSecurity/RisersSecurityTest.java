package IXBETOR.risersSecurity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in in the stand-in server as the server does, and reads what the players see.
 */
class RisersSecurityTest
{

    private static final String PREFIX = "§8[§bRisersSecurity§8]§r";

    @TempDir
    File folder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Server server;

    /** Starts the server; each pair of texts is replaced in the default config.yml first. */
    private void start(String... configChanges) throws Exception
    {
        Path config = folder.toPath().resolve("plugins/RisersSecurity/config.yml");
        if (configChanges.length > 0) change(config, Files.readString(Path.of("target/classes/config.yml")), configChanges);
        server = new Server(folder, new PrintStream(bytes, true, UTF_8));
        server.load(new File("target/classes"));
    }

    private static void change(Path file, String text, String... changes) throws Exception
    {
        for (int i = 0; i < changes.length; i += 2) text = text.replace(changes[i], changes[i + 1]);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs a console line, then ticks until the output holds the text; returns the output since the last call. */
    private String run(String line, String expected) throws Exception
    {
        server.run(line);
        long end = System.nanoTime() + 20_000_000_000L;
        while (!bytes.toString(UTF_8).contains(expected))
        {
            assertTrue(System.nanoTime() < end, "no '" + expected + "' in:\n" + bytes.toString(UTF_8));
            server.tick();
            Thread.sleep(2);
        }
        String out = bytes.toString(UTF_8);
        bytes.reset();
        return out;
    }

    @Test
    void enableWritesFilesAndAnswersTheFiveCommands() throws Exception
    {
        start();
        assertTrue(new File(folder, "plugins/RisersSecurity/config.yml").isFile());
        assertTrue(new File(folder, "plugins/RisersSecurity/playerdata.yml").isFile());
        run("/register a a", "Console: " + PREFIX + "§cThis command can only be used by players.");
        run("/login a", "only be used by players");
        run("/changepassword a b", "only be used by players");
        run("/passwordreset", "Console: " + PREFIX + "§cUsage: /passwordreset <player>");
        run("/riserssecurity", "Usage: /riserssecurity reload");
    }
}
