// Stand-in for the Paper server API: the particles RisersSecurity spawns.
package org.bukkit;

public enum Particle {
    END_ROD, FLAME, SMOKE_NORMAL, SPELL_WITCH, VILLAGER_HAPPY
}
