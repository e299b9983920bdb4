// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
}
