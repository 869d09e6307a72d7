// Stand-in for Minecraft's ItemStack (net.minecraft.class_1799): one item; EMPTY holds air.
package net.minecraft;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "air")));

    private final class_1792 item;

    /** stand-in: a stack of the item (air when null) */
    public class_1799(class_1792 item) {
        this.item = item != null ? item : class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "air"));
    }

    /** getItem() */
    public class_1792 method_7909() {
        return item;
    }

    /** isEmpty(): true for air */
    public boolean method_7960() {
        // Only air is empty here; real stacks are also empty at count zero.
        return item == field_8037.item;
    }
}
