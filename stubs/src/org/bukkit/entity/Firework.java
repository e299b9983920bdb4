// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public final class Firework {
    private FireworkMeta meta = new FireworkMeta();

    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta; }
}
