// Stand-in for Minecraft's EntityArgumentType (net.minecraft.class_2186): a player given by name, looked up on the server's player list.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2186 implements ArgumentType<String> {
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("No player was found"));
    private static final SimpleCommandExceptionType EXPECTED_NAME =
            new SimpleCommandExceptionType(class_2561.method_43470("Expected a player name"));

    private class_2186() {
    }

    /** player() */
    public static class_2186 method_9305() {
        return new class_2186();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only a plain unquoted name is read here, unlike Minecraft's player argument, which also
        // accepts target selectors such as @p and UUIDs; a leading @ gives an empty name and so
        // the expected-name error.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw EXPECTED_NAME.createWithContext(reader);
        }
        return name;
    }

    /** getPlayer(CommandContext, String name) */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9211().method_3760().method_14566(context.getArgument(name, String.class));
        if (player == null) {
            throw PLAYER_NOT_FOUND.create();
        }
        return player;
    }
}
