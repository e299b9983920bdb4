// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryDragEvent {
    private final HumanEntity who;

    public InventoryDragEvent(HumanEntity who) { this.who = who; }

    public HumanEntity getWhoClicked() { return who; }
}
