/*
 * Holds each player's trade on/off switch in memory and persists it through Storage in the "trade"
 * namespace, as one record per UUID with a single "enabled" field. load replaces the map from
 * storage, and setEnabled updates the map and marks the player as changed. save takes either the
 * changed entries or all of them, snapshots them on the calling thread, and writes them inline or
 * on a single save thread. A failed write sets a flag that makes the next save write everything,
 * until a full write succeeds. shutdown stops the timer, waits up to 10 seconds for queued writes,
 * then saves everything synchronously and closes storage.
 */
package net.beltaza.trade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.trade.lib.platform.Scheduler;
import net.beltaza.trade.lib.storage.Storage;

/** Each player's trade switch. Absent means the caller's default applies. */
final class TradeStore {

    private static final String NS = "trade";
    private static final String ENABLED = "enabled";

    private final TradePlugin plugin;
    private final Storage storage;

    /**
     * A missing entry means the player never set the switch; enabled() then returns the caller's
     * default.
     */
    private final Map<UUID, Boolean> enabled = new ConcurrentHashMap<>();
    /**
     * Players changed since their last save. save removes each one as it takes the entry, and a
     * forced save clears them all.
     */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /**
     * A single thread runs the queued writes one at a time, in the order save submitted them.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKTrade-Save"));
    /**
     * volatile because the writer thread sets it and save reads it on the calling thread.
     */
    private volatile boolean writeFailed;

    private Scheduler.Task saveTask;

    TradeStore(TradePlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    boolean enabled(UUID player, boolean defaultValue) {
        Boolean stored = enabled.get(player);
        // With no entry, enabled(id, true) returns true; a stored false returns false whatever the
        // default.
        return stored == null ? defaultValue : stored;
    }

    void setEnabled(UUID player, boolean value) {
        enabled.put(player, value);
        // The value is stored before the player is marked, so a save that sees the mark also finds
        // the value.
        dirty.add(player);
    }

    int size() {
        return enabled.size();
    }

    void load() {
        enabled.clear();
        dirty.clear();
        int skipped = 0;
        // Every record is keyed by a UUID string and holds the field named by ENABLED.
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            final UUID id;
            try {
                // A key that is not a UUID is counted as skipped and stays in storage.
                id = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException e) {
                skipped++;
                continue;
            }
            String value = entry.getValue().get(ENABLED);
            // A record without the enabled field is skipped, not treated as false.
            if (value == null) { skipped++; continue; }
            // parseBoolean returns true only for "true" in any case; any other text loads as
            // false.
            enabled.put(id, Boolean.parseBoolean(value));
        }
        plugin.getLogger().info("Loaded the trade switch of " + enabled.size() + " players"
                + (skipped > 0 ? " (" + skipped + " unreadable entries skipped)" : "") + ".");
    }

    void startAutoSave(int intervalSeconds) {
        stopAutoSave();
        // The interval has a floor of 30 seconds at 20 ticks each: 10 becomes 600 ticks, and 300
        // becomes 6000.
        long ticks = 20L * Math.max(30, intervalSeconds);
        // Autosave writes only changed entries and does so on the save thread.
        saveTask = Scheduler.timer(plugin, () -> save(false, false), ticks, ticks);
    }

    void stopAutoSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * @param force write every entry instead of only the changed ones
     * @param sync  write on the calling thread instead of the save thread
     */
    void save(boolean force, boolean sync) {
        // After a failed write the changed entries are no longer marked - so the next attempt must write everything.
        if (writeFailed) force = true;

        // Nothing has changed and nothing is forced, so there is nothing to write.
        if (!force && dirty.isEmpty()) return;
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, Boolean> entry : enabled.entrySet()) {
            // dirty.remove both filters and unmarks in one step. With dirty {A} and entries {A,
            // B}, only A is taken and dirty ends empty; a player marked after this loop passed
            // them stays marked for the next save.
            if (!force && !dirty.remove(entry.getKey())) continue;
            out.put(entry.getKey().toString(), Map.of(ENABLED, String.valueOf(entry.getValue())));
        }
        // A forced save takes every entry, so all marks can go.
        if (force) dirty.clear();
        // An empty result skips the write and the flush altogether.
        if (out.isEmpty()) return;

        // Take the snapshot on the caller, write it either here or on the writer thread.
        boolean all = force;
        Runnable write = () -> write(out, all);
        // out is complete before the write begins, so setEnabled calls made later never change
        // what this write sends.
        if (sync) write.run(); else writer.execute(write);
    }

    private void write(Map<String, Map<String, String>> out, boolean all) {
        try {
            // Every record is written first and the storage is flushed once at the end.
            out.forEach((id, values) -> storage.write(NS, id, values));
            storage.flush();
            // A successful full write means the file is whole again - the full-save escape only matters while it is not.
            if (all) writeFailed = false;
        } catch (RuntimeException e) {
            // Writing everything again next time makes the lost entries current again - a failed write
            // must not make an entry look saved when it was not.
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save the trade switches - will retry on the next save", e);
        }
    }

    void shutdown() {
        stopAutoSave();
        // shutdown lets writes already queued finish but accepts no new ones.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("The trade switch save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the final save and close still run below.
            Thread.currentThread().interrupt();
        }
        // A forced synchronous save writes the final state on the calling thread after the queued
        // writes, so none of their older snapshots lands over it.
        save(true, true);
        // Storage is closed only after the wait above has ended.
        storage.close();
    }
}
