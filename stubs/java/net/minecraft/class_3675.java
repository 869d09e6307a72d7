// Stand-in for Minecraft's InputUtil (net.minecraft.class_3675), only its key Type.
package net.minecraft;

/**
 * The real Type also has SCANCODE and MOUSE.
 */
public final class class_3675 {
    private class_3675() {
    }

    /** InputUtil.Type */
    public enum class_307 {
        /** KEYSYM */ field_1668
    }
}
