// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

public enum Sound { ENTITY_PLAYER_LEVELUP, ENTITY_FIREWORK_ROCKET_BLAST, ENTITY_ENDER_DRAGON_GROWL }
