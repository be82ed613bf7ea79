// Stand-in for the Paper server API: an online player; all he would notice is printed as a line naming him.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Paper's Player is an interface; this stub is a class that keeps location, effects and hidden
 * players itself and prints what the player would see or hear.
 */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final PlayerInventory inventory;
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Set<Player> hidden = new HashSet<>();
    private Location location = new Location(0, 64, 0);
    private volatile boolean online = true;

    public Player(Server server, String name, String ip, PlayerInventory inventory) {
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        this.address = new InetSocketAddress(ip, 25565);
        this.inventory = inventory;
    }

    /** The offline-mode UUID: the same name always gets the same one. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void show(String what) {
        server.print(name + " " + what);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOffline() {
        online = false;
    }

    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored: only operator status counts, whereas Paper checks the
        // player's granted permissions.
        return server.isOp(uuid);
    }

    @Override
    public void sendMessage(String message) {
        show("chat: " + message);
    }

    public void sendActionBar(String message) {
        show("action bar: " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("hears " + sound);
    }

    public void playEffect(EntityEffect effect) {
        show("entity effect: " + effect);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        show("potion effect added: " + effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) show("potion effect removed: " + type);
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return server.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        show("teleported to " + location);
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Sends the whole inventory to the player again. */
    public void updateInventory() {
        inventory.show();
    }

    public void hidePlayer(JavaPlugin plugin, Player other) {
        // The plug-in argument is ignored, so any caller's showPlayer undoes a hide; Paper tracks
        // hides per plug-in.
        if (hidden.add(other)) show("can no longer see " + other.getName());
    }

    public void showPlayer(JavaPlugin plugin, Player other) {
        if (hidden.remove(other)) show("can see " + other.getName() + " again");
    }

    /** The player is told why, then leaves the game. */
    public void kickPlayer(String message) {
        show("was kicked: " + message);
        server.quit(this);
    }
}
