// Stand-in for Minecraft's OrderedText (net.minecraft.class_5481): one wrapped line; styles are dropped.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** stand-in: the line's characters */
    String asString();
}
