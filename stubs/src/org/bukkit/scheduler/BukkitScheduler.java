// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on server ticks, 20 a second: a delay of 0 runs on the next tick. */
public final class BukkitScheduler {
    private final Map<Integer, BukkitTask> tasks = new TreeMap<>();
    private int lastId;
    private long currentTick;

    BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(++lastId, runnable, currentTick + Math.max(delay, 1), period);
        tasks.put(task.getTaskId(), task);
        return task;
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) { return schedule(runnable, delay, -1); }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, period).getTaskId();
    }

    public void cancelTask(int id) { tasks.remove(id); }

    /** One server tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks.values())) {
            if (task.nextTick > currentTick || tasks.get(task.getTaskId()) != task) continue;
            if (task.period > 0) task.nextTick = currentTick + task.period;
            else tasks.remove(task.getTaskId());
            task.runnable.run();
        }
    }
}
