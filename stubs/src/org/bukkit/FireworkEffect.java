// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    private final List<Color> colors;
    private final boolean flicker, trail;

    private FireworkEffect(List<Color> colors, boolean flicker, boolean trail) {
        this.colors = colors;
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();
        private boolean flicker, trail;

        public Builder withColor(Color color) { colors.add(color); return this; }
        public Builder withFlicker() { flicker = true; return this; }
        public Builder withTrail() { trail = true; return this; }
        /**
         * Builds even with no color, unlike Bukkit, which refuses an effect without one.
         */
        public FireworkEffect build() { return new FireworkEffect(List.copyOf(colors), flicker, trail); }
    }
}
