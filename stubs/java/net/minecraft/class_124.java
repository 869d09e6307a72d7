// Stand-in for Minecraft's Formatting (net.minecraft.class_124), only the colors APS Battles uses.
package net.minecraft;

public enum class_124 {
    /** DARK_AQUA */ field_1062,
    /** GOLD */ field_1065,
    /** GRAY */ field_1080,
    /** DARK_GRAY */ field_1063,
    /** GREEN */ field_1060,
    /** AQUA */ field_1075,
    /** RED */ field_1061,
    /** YELLOW */ field_1054,
    /** WHITE */ field_1068
}
