// Stand-in for Minecraft's ClickEvent (net.minecraft.class_2558), only what APS Battles calls.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getValue() */
    public String method_10844() {
        return value;
    }

    /** ClickEvent.Action */
    public enum class_2559 {
        /** OPEN_URL */ field_11749
    }
}
