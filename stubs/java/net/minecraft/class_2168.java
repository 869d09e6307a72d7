// Stand-in for Minecraft's ServerCommandSource (net.minecraft.class_2168): feedback and errors become chat messages of its player
// (or lines on stdout for the console).
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here"));

    private final MinecraftServer server;
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3222 player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** getPlayerOrThrow() */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw REQUIRES_PLAYER.create();
        }
        return player;
    }

    /** getServer() */
    public MinecraftServer method_9211() {
        return server;
    }

    /** hasPermissionLevel(int) */
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    /** sendFeedback(Supplier<Text>, boolean broadcastToOps) */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // The broadcastToOps flag is ignored in this stub, unlike Minecraft, which also relays the
        // feedback to operators when it is true.
        deliver(feedback.get());
    }

    private void deliver(class_2561 message) {
        if (player != null) {
            player.method_43496(message);
        } else {
            System.out.println(message.getString());
        }
    }
}
