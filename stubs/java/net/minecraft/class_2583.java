// Stand-in for Minecraft's Style (net.minecraft.class_2583): immutable color, underline and click event.
package net.minecraft;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    /**
     * Color and underline are stored, but no getter here reads them back, unlike Minecraft's
     * Style, which has getColor and isUnderlined.
     */
    private final class_124 color;
    private final Boolean underlined;
    private final class_2558 clickEvent;

    private class_2583(class_124 color, Boolean underlined, class_2558 clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    /** withColor(Formatting) */
    public class_2583 method_10977(class_124 newColor) {
        return new class_2583(newColor, underlined, clickEvent);
    }

    /** withUnderline(Boolean) */
    public class_2583 method_30938(Boolean newUnderlined) {
        return new class_2583(color, newUnderlined, clickEvent);
    }

    /** withClickEvent(ClickEvent) */
    public class_2583 method_10958(class_2558 newClickEvent) {
        return new class_2583(color, underlined, newClickEvent);
    }

    /** getClickEvent() */
    public class_2558 method_10970() {
        return clickEvent;
    }
}
