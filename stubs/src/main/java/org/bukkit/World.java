// Stand-in for the Paper server API: the one world, where particles are seen by every player in it.
package org.bukkit;

import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class World {

    private final Server server;

    World(Server server) {
        this.server = server;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        String seenBy = server.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.joining(", "));
        server.print("particle " + particle + " x" + count + " at " + location + " seen by " + seenBy);
    }
}
