// Stand-in for the Paper server API: the sounds RisersSecurity plays.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_USE, BLOCK_BEACON_ACTIVATE, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO
}
