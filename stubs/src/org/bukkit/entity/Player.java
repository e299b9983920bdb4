// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/** A player on the stand-in server: what it is sent is printed, and what it sees is kept for show(). */
public final class Player implements HumanEntity {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private Component actionBar = Component.empty();
    private Scoreboard scoreboard;
    private int exp;
    private boolean op;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    @Override
    public String getName() { return name; }
    /** Every player stands at the world's spawn. */
    public Location getLocation() { return new Location(server.getWorld(), 0.5, 64, 0.5); }
    public PlayerInventory getInventory() { return inventory; }
    public void giveExp(int amount) { exp += amount; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    public void setOp(boolean op) { this.op = op; }
    @Override
    public boolean hasPermission(String permission) { return op; }

    /**
     * Location, volume and pitch are ignored; only the sound's name is printed.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { server.out(name, "sound: " + sound); }
    @Override
    public void sendMessage(Component message) { server.out(name, Server.plain(message)); }
    @Override
    public void showTitle(Title title) { server.out(name, "title: " + Server.plain(title.title()) + " / " + Server.plain(title.subtitle())); }
    @Override
    public void sendActionBar(Component message) { actionBar = message; }
    @Override
    public void showBossBar(BossBar bar) { bossBars.add(bar); }
    @Override
    public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    /** Prints what the player sees now. */
    public void show() {
        for (BossBar bar : bossBars) server.out(name, String.format("boss bar: %s (%.2f)", Server.plain(bar.name()), bar.progress()));
        server.out(name, "action bar: " + Server.plain(actionBar));
        if (scoreboard != null) {
            for (String line : scoreboard.sidebar()) server.out(name, "sidebar: " + line);
        }
        server.out(name, "exp: " + exp);
    }
}
