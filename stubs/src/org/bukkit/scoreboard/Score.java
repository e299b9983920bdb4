// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public final class Score {
    final String entry;
    int score;
    Component name;

    Score(String entry) { this.entry = entry; }

    public void setScore(int score) { this.score = score; }
    public void customName(Component name) { this.name = name; }
}
