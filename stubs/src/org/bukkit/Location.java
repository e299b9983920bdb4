// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

public final class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public Location clone() { return new Location(world, x, y, z); }
    /**
     * Returns a new location; Bukkit's add changes this location and returns it.
     */
    public Location add(double dx, double dy, double dz) { return new Location(world, x + dx, y + dy, z + dz); }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
