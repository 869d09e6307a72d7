// Stand-in for Mojang's Brigadier Message (com.mojang.brigadier.Message): a text that can be shown to a user.
// Minecraft's Text (net.minecraft.class_2561) implements it, so error messages can be texts.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
