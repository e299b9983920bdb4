// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.scoreboard;

public final class ScoreboardManager {
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
