// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.inventory;

public final class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack[] getContents() { return slots.clone(); }

    /** Puts the stack into the first empty slot; false when the inventory is full. */
    public boolean addItem(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return true;
            }
        }
        return false;
    }
}
