// Stand-in for the Paper server API: the potion effects RisersSecurity uses.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS, SLOW
}
