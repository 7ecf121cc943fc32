/*
 * Runs work on the right thread for Paper and Folia alike: on Folia through the entity and global
 * region schedulers, on Paper through the Bukkit scheduler. Folia is recognised by its regionized
 * server class. Every repeating or delayed job comes back as a Task that can be cancelled.
 */
package net.beltaza.trade.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** One scheduling surface over Paper and Folia. */
public final class Scheduler {

    private static final boolean FOLIA = detectFolia();

    private Scheduler() {}

    /** A scheduled job that can be stopped. */
    public interface Task {
        void cancel();
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Next tick, on the entity's own thread on Folia; nothing runs for an entity that is gone. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable work) {
        if (FOLIA) {
            entity.getScheduler().run(plugin, task -> work.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, work);
        }
    }

    public static Task later(Plugin plugin, Runnable work, long ticks) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> work.run(), Math.max(1, ticks))::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, work, ticks)::cancel;
    }

    public static Task timer(Plugin plugin, Runnable work, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, task -> work.run(), Math.max(1, delay), period)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, work, delay, period)::cancel;
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
