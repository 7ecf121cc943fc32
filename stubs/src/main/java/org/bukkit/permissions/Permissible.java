// Stand-in for Bukkit's Permissible: the permission check.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
