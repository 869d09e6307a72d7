// Stand-in for Minecraft's MatrixStack (net.minecraft.class_4587): transforms are ignored.
package net.minecraft;

public class class_4587 {
    /** push() */
    public void method_22903() {
    }

    /** pop() */
    public void method_22909() {
    }

    /** translate(float, float, float) */
    public void method_46416(float x, float y, float z) {
    }

    /** scale(float, float, float) */
    public void method_22905(float x, float y, float z) {
    }
}
