// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public final class Objective {
    private final Component displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    DisplaySlot slot;

    Objective(Component displayName) { this.displayName = displayName; }

    /**
     * Other objectives keep this slot too, unlike Bukkit, where the newest objective set to a slot
     * replaces the one there.
     */
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, Score::new); }

    List<String> lines() {
        List<String> lines = new ArrayList<>(List.of(Server.plain(displayName)));
        scores.values().stream().sorted(Comparator.comparingInt((Score score) -> score.score).reversed())
                .forEach(score -> lines.add(score.name == null ? score.entry : Server.plain(score.name)));
        return lines;
    }
}
