// Stand-in for the Paper server API: the entity effects RisersSecurity plays.
package org.bukkit;

public enum EntityEffect {
    TOTEM_RESURRECT
}
