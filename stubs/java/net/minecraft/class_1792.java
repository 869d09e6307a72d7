// Stand-in for Minecraft's Item (net.minecraft.class_1792): only its display name; ids live in class_7923.field_41178.
package net.minecraft;

public class class_1792 {
    private final String name;

    public class_1792(String name) {
        this.name = name;
    }

    /** getName() */
    public class_2561 method_7848() {
        return class_2561.method_43470(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
