// Stand-in for Cobblemon's ClientPlayerIcon (the challenge icon over a player's head): nothing is drawn.
package com.cobblemon.mod.common.client.render;

import java.util.UUID;

public final class ClientPlayerIcon {
    public static final Companion Companion = new Companion();

    private ClientPlayerIcon() {}

    public static final class Companion {
        private Companion() {}

        /** Refreshes the icon over that player; there is nothing to draw here. */
        public void update(UUID playerId) {}
    }
}
