// Stand-in for Bukkit's Entity (with Paper's per-entity scheduler).
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean isDead();

    EntityScheduler getScheduler();
}
