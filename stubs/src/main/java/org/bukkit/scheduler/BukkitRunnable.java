// Stand-in for the Paper server API: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return task = plugin.getServer().getScheduler().schedule(this, delay, Math.max(1, period));
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return task = plugin.getServer().getScheduler().schedule(this, delay, 0);
    }

    public void cancel() {
        task.cancel();
    }
}
