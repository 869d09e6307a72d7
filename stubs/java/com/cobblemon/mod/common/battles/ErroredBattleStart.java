// Stand-in for Cobblemon's ErroredBattleStart: why a battle could not start.
package com.cobblemon.mod.common.battles;

import java.util.List;

import kotlin.jvm.functions.Function1;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class ErroredBattleStart {
    private final List<String> errors;

    public ErroredBattleStart(List<String> errors) {
        this.errors = List.copyOf(errors);
    }

    /** Sends each error to the player as a chat message, passed through the transformer first. */
    public void sendTo(class_3222 player, Function1<? super class_5250, ? extends class_5250> transformer) {
        for (String error : errors) {
            player.method_43496(transformer.invoke(class_2561.method_43470(error)));
        }
    }
}
