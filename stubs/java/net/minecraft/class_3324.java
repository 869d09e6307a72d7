// Stand-in for Minecraft's PlayerManager (net.minecraft.class_3324): the live list of online players.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    /**
     * Unlike the real ArrayList, iterating here during joins never throws.
     */
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList(): the live list; the host adds and removes players */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer(UUID), null when not online */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayer(String name), case-insensitive, null when not online */
    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_5477().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** broadcast(Text message, boolean overlay): to every online player */
    public void method_43514(class_2561 message, boolean overlay) {
        players.forEach(player -> player.method_7353(message, overlay));
    }
}
