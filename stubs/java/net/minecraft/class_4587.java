// Stand-in for Minecraft's MatrixStack (net.minecraft.class_4587): keeps only a 2D translation and scale, so that
// recorded text lands where the screen drew it.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();
    /** stand-in: the current x, y translation and x, y scale */
    private float[] top = {0, 0, 1, 1};

    /** push() */
    public void method_22903() {
        stack.push(top.clone());
    }

    /** pop() */
    public void method_22909() {
        top = stack.pop();
    }

    /** translate(float, float, float) */
    public void method_46416(float x, float y, float z) {
        top[0] += x * top[2];
        top[1] += y * top[3];
    }

    /** scale(float, float, float) */
    public void method_22905(float x, float y, float z) {
        top[2] *= x;
        top[3] *= y;
    }

    /** stand-in: where a point of the current space lands on the screen */
    int screenX(int x) {
        return Math.round(top[0] + x * top[2]);
    }

    int screenY(int y) {
        return Math.round(top[1] + y * top[3]);
    }
}
