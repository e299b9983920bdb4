// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

import java.util.Collection;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    /**
     * Each new Server overwrites this field, unlike Bukkit, whose setServer refuses a second
     * server.
     */
    static Server server;

    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static ScoreboardManager getScoreboardManager() { return server.scoreboardManager; }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
}
