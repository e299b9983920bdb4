// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

public enum Material {
    OAK_LOG, COBBLESTONE, DIRT, STICK, CRAFTING_TABLE, WHEAT,
    IRON_INGOT, BREAD, BUCKET, FURNACE, BOOK, GOLD_INGOT,
    DIAMOND, EMERALD, OBSIDIAN, ENDER_PEARL, GOLDEN_APPLE,
    WATER(false);

    private final boolean item;

    Material() { this(true); }
    Material(boolean item) { this.item = item; }

    /** The constant of exactly this name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) return material;
        }
        return null;
    }

    public boolean isItem() { return item; }
}
