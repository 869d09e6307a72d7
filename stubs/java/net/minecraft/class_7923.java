// Stand-in for Minecraft's Registries (net.minecraft.class_7923), only the item registry.
package net.minecraft;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class class_7923 {
    /** ITEM; defaults to minecraft:air. An item's name is its path in title case ("choice_scarf" -> "Choice Scarf"). */
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_2960.method_60655("minecraft", "air"),
            id -> new class_1792(Arrays.stream(id.method_12832().split("[_/]"))
                    .filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                    .collect(Collectors.joining(" "))));

    private class_7923() {
    }
}
