/* Stand-in server: the scheduler. Ticks run only when the console says `wait N`. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs sync tasks only when tick() is called, in order of due tick and then id, unlike Bukkit,
 * whose server ticks on its own about twenty times a second. Async tasks start at once on daemon
 * threads, and awaitAsync lets a caller block until they finish.
 */
public final class Scheduler implements BukkitScheduler {

    /** A sync task due on a tick (again every period ticks when period > 0), or an async one. */
    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable run;
        final boolean sync;
        long due;
        final long period;
        volatile boolean cancelled;
        boolean done;

        Task(int id, Plugin owner, Runnable run, boolean sync, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.run = run;
            this.sync = sync;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void runCaught() {
            try {
                run.run();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                    + " generated an exception", t);
            }
        }
    }

    private final Logger log;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private long tick;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private final Object idle = new Object();
    private int busy;

    Scheduler(Logger log) {
        this.log = log;
    }

    /** Ticks run so far. */
    public synchronized long currentTick() {
        return tick;
    }

    private synchronized Task add(Plugin plugin, Runnable run, long delay, long period) {
        if (plugin == null || run == null) throw new IllegalArgumentException("Plugin and task are needed");
        Task t = new Task(nextId++, plugin, run, true, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        synchronized (this) {
            t = new Task(nextId++, plugin, task, false, tick, 0);
        }
        synchronized (idle) {
            busy++;
        }
        threads.execute(() -> {
            try {
                if (!t.cancelled) t.runCaught();
            } finally {
                synchronized (idle) {
                    busy--;
                    idle.notifyAll();
                }
            }
        });
        return t;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancelled = true;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
    }

    /** One tick: every sync task due now runs, by due tick and then by id; timers come back. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task t : tasks) if (!t.cancelled && !t.done && t.due <= tick) due.add(t);
            due.sort(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = tick + t.period;
            else t.done = true;
            t.runCaught();
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled || t.done);
        }
    }

    /** Waits until no async task runs, at most the given milliseconds. */
    void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (idle) {
            while (busy > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return;
                try {
                    idle.wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
