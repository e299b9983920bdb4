// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

public final class NamespacedKey {
    private final String key;

    private NamespacedKey(String key) { this.key = key; }

    /** A key in the minecraft namespace, the only one this stand-in has. */
    public static NamespacedKey minecraft(String key) { return new NamespacedKey(key); }
    public String getKey() { return key; }
}
