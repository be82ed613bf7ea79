/*
 * Plays sound, title and particle feedback for registration, login, password change and failed
 * login. Each effect plays its sound at once and then drives a BukkitRunnable that runs every tick
 * and keeps its own tick counter. Positions are computed from the player's current location on
 * each run, and each runnable cancels itself after a fixed count or as soon as the player goes
 * offline. The login effect chains two runnables: expanding rings first, then the rising spiral
 * from startEndRodSpiral.
 */
package IXBETOR.risersSecurity;

import org.bukkit.ChatColor;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ParticleManager {

    private final JavaPlugin plugin;

    public ParticleManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isParticlesEnabled() {
        return true;
    }

    private boolean isSoundsEnabled() {
        return true;
    }

    /**
     * Plays a level-up sound, then a double helix that rises 2 blocks over 40 ticks around the
     * player and ends with the totem effect.
     */
    public void playRegisterEffects(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        if (isSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        }

        if (isParticlesEnabled()) {
            new BukkitRunnable() {
                int ticks = 0;
                final int maxTicks = 40;
                final double radius = 0.6;
                final double maxHeight = 2.0;

                @Override
                public void run() {
                    if (!player.isOnline()) {
                        cancel();
                        return;
                    }

                    // Read on every run so the effect follows a player who moves.
                    Location loc = player.getLocation();
                    // progress runs 0, 0.025, … 0.975 over the 40 runs; at run 20 it is 0.5,
                    // giving y = 1.0 and theta = 2π, so each strand makes two full turns.
                    double progress = (double) ticks / maxTicks;

                    double y = progress * maxHeight;

                    double theta = progress * Math.PI * 4.0;

                    double x1 = radius * Math.cos(theta);
                    double z1 = radius * Math.sin(theta);

                    player.getWorld().spawnParticle(
                            Particle.VILLAGER_HAPPY,
                            loc.clone().add(x1, y, z1),
                            1,
                            0, 0, 0,
                            0.0
                    );

                    // The second particle is mirrored through the player's vertical axis, half a
                    // turn away from the first.
                    double x2 = -x1;
                    double z2 = -z1;

                    player.getWorld().spawnParticle(
                            Particle.VILLAGER_HAPPY,
                            loc.clone().add(x2, y, z2),
                            1,
                            0, 0, 0,
                            0.0
                    );

                    ticks++;
                    // Cancelled right after the 40th spawn, so the totem effect plays once.
                    if (ticks >= maxTicks) {
                        player.playEffect(EntityEffect.TOTEM_RESURRECT);
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 0L, 1L);
        } else {

            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }
    }

    /**
     * Plays a beacon sound, then three expanding rings at foot level over 24 ticks, followed by
     * the rising end-rod spiral.
     */
    public void playLoginEffects(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        if (isSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);
        }

        if (!isParticlesEnabled()) {
            return;
        }

        new BukkitRunnable() {
            int ticks = 0;
            final int pulseDuration = 8;
            final int totalPulses = 3;
            final int maxRingTicks = pulseDuration * totalPulses;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                Location loc = player.getLocation();

                if (ticks < maxRingTicks) {
                    // Each pulse lasts 8 ticks: ticks 0 to 7 give radii from 0.1875 up to 1.5, and
                    // tick 8 starts the next ring at 0.1875 again.
                    int currentPulseTick = ticks % pulseDuration;
                    double progress = (double) (currentPulseTick + 1) / pulseDuration;
                    double radius = progress * 1.5;

                    // 16 points spaced 2π/16 apart, or 22.5 degrees, make up each ring.
                    int points = 16;
                    for (int i = 0; i < points; i++) {
                        double angle = (2 * Math.PI / points) * i;
                        double x = radius * Math.cos(angle);
                        double z = radius * Math.sin(angle);
                        player.getWorld().spawnParticle(
                                Particle.SPELL_WITCH,
                                loc.clone().add(x, 0, z),
                                1,
                                0, 0, 0,
                                0.0
                        );
                    }
                } else {
                    // On tick 24 no ring is drawn; this runnable stops and hands over to the
                    // spiral.
                    cancel();
                    startEndRodSpiral(player);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Spawns one particle per tick on a 0.5-block radius, rising 2 blocks over 20 ticks; theta
     * covers 6π over the run, which gives three turns.
     */
    private void startEndRodSpiral(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 20;
            final double radius = 0.5;
            final double maxHeight = 2.0;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                Location loc = player.getLocation();
                double progress = (double) ticks / maxTicks;
                double y = progress * maxHeight;
                double theta = progress * Math.PI * 6.0;

                double x = radius * Math.cos(theta);
                double z = radius * Math.sin(theta);

                player.getWorld().spawnParticle(
                        Particle.END_ROD,
                        loc.clone().add(x, y, z),
                        1,
                        0, 0, 0,
                        0.0
                );

                ticks++;
                if (ticks >= maxTicks) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Plays an anvil sound and traces a flat ring of 30 flame particles 1 block above the player's
     * location.
     */
    public void playChangePassEffects(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        if (isSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.0f);
        }

        if (isParticlesEnabled()) {
            new BukkitRunnable() {
                int ticks = 0;
                final int maxTicks = 30;
                final double radius = 0.8;
                final double yOffset = 1.0;

                @Override
                public void run() {
                    if (!player.isOnline()) {
                        cancel();
                        return;
                    }

                    Location loc = player.getLocation();
                    double progress = (double) ticks / maxTicks;
                    // theta spans 0 to 4π over the 30 ticks, which draws two circles of radius
                    // 0.8.
                    double theta = progress * Math.PI * 4.0;
                    double x = radius * Math.cos(theta);
                    double z = radius * Math.sin(theta);

                    player.getWorld().spawnParticle(
                            Particle.FLAME,
                            loc.clone().add(x, yOffset, z),
                            1,
                            0, 0, 0,
                            0.0
                    );

                    ticks++;
                    if (ticks >= maxTicks) {
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
    }

    /**
     * Plays a refusal sound, shows a title with the remaining attempt count and sends out an
     * expanding shell of smoke for 10 ticks; attemptsRemaining is only displayed.
     */
    public void playFailedLoginEffects(Player player, int attemptsRemaining) {
        if (player == null || !player.isOnline()) {
            return;
        }

        if (isSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }

        int fadeIn = 10, stay = 70, fadeOut = 20;
        String title = ChatColor.translateAlternateColorCodes('&', "&c&l\u00e2\u0153\u2014 WRONG PASSWORD");
        String sub = ChatColor.translateAlternateColorCodes('&', "&7Attempts remaining: " + attemptsRemaining);
        player.sendTitle(title, sub, fadeIn, stay, fadeOut);

        if (isParticlesEnabled()) {
            new BukkitRunnable() {
                int ticks = 0;
                final int maxTicks = 10;

                @Override
                public void run() {
                    if (!player.isOnline()) {
                        cancel();
                        return;
                    }

                    Location loc = player.getLocation();
                    // Using ticks + 1 makes the radius grow from 0.15 on the first run to 1.5 on
                    // the tenth.
                    double progress = (double) (ticks + 1) / maxTicks;
                    double radius = progress * 1.5;

                    for (int i = 0; i < 10; i++) {
                        double u = Math.random();
                        double v = Math.random();
                        double theta = 2 * Math.PI * u;
                        // Taking phi as acos(2v - 1) spreads the ten random points evenly over the
                        // sphere's surface instead of bunching them at the poles.
                        double phi = Math.acos(2 * v - 1);

                        double x = radius * Math.sin(phi) * Math.cos(theta);
                        // The 1.0 offset centres the sphere one block above the player's location.
                        double y = 1.0 + radius * Math.sin(phi) * Math.sin(theta);
                        double z = radius * Math.cos(phi);

                        player.getWorld().spawnParticle(
                                Particle.SMOKE_NORMAL,
                                loc.clone().add(x, y, z),
                                1,
                                0, 0, 0,
                                0.0
                        );
                    }

                    ticks++;
                    if (ticks >= maxTicks) {
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
    }
}
