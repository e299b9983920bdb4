// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;

public final class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** The sidebar as shown: its title, then its lines from the highest score down. */
    public List<String> sidebar() {
        for (Objective objective : objectives.values()) {
            if (objective.slot == DisplaySlot.SIDEBAR) return objective.lines();
        }
        return List.of();
    }
}
