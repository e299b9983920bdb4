// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

/** Keyed constants: here a constant's key is its lower-case name in the minecraft namespace. */
public final class Registry<T extends Enum<T>> {
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound.class);
    private final Class<T> type;

    private Registry(Class<T> type) { this.type = type; }

    public T get(NamespacedKey key) {
        for (T constant : type.getEnumConstants()) {
            if (constant.name().toLowerCase().equals(key.getKey())) return constant;
        }
        return null;
    }
}
