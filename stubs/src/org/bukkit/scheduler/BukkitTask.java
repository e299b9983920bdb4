// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.scheduler;

public final class BukkitTask {
    private final int id;
    final Runnable runnable;
    final long period;
    long nextTick;

    BukkitTask(int id, Runnable runnable, long nextTick, long period) {
        this.id = id;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() { return id; }
}
