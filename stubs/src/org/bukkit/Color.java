// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

public final class Color {
    public static final Color YELLOW = new Color(0xFFFF00);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }
}
