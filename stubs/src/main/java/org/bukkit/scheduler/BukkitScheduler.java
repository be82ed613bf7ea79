// Stand-in for the Paper server API: runs tasks on the main thread by ticks, or at once on another thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the main thread at the next tick; safe to call from any thread. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable runnable) {
        return schedule(runnable, 0, 0);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
        new Thread(runnable).start();
    }

    /** A delay of zero still waits for the next tick; a period of zero runs the task once. */
    synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.nextTick <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.nextTick += task.period;
            else task.cancel();
            task.runnable.run();
        }
    }
}
