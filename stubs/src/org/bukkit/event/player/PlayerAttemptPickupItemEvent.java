// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAttemptPickupItemEvent {
    private final Player player;

    public PlayerAttemptPickupItemEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
