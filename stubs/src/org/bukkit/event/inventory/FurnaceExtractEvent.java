// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;

public class FurnaceExtractEvent {
    private final Player player;

    public FurnaceExtractEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
