// Stand-in for Bukkit's Item: a dropped item entity.
package org.bukkit.entity;

public interface Item extends Entity {
}
