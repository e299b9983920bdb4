// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

import org.bukkit.entity.Firework;

public final class World {
    private final Server server;
    private final String name;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /** Spawns an entity; fireworks are the only kind this stand-in has. */
    public <T> T spawn(Location location, Class<T> type) {
        server.out(name, "firework launched at " + location);
        return type.cast(new Firework());
    }
}
