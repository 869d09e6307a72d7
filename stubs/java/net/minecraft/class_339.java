// Stand-in for Minecraft's ClickableWidget (net.minecraft.class_339): bounds, message, active/visible/focused and click handling.
package net.minecraft;

public abstract class class_339 {
    private int x;
    private int y;
    private int width;
    private final int height;
    private class_2561 message;
    private boolean focused;
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** render(DrawContext, mouseX, mouseY, delta) */
    public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);

    /** onClick(mouseX, mouseY) */
    protected abstract void method_25348(double mouseX, double mouseY);

    /** mouseClicked(mouseX, mouseY, button): a left click inside while active and visible */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && button == 0 && method_25405(mouseX, mouseY)) {
            // No click sound plays in this stub, unlike Minecraft, which plays the press sound
            // just before onClick.
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** keyPressed(keyCode, scanCode, modifiers) */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped(chr, modifiers) */
    public boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** isMouseOver(mouseX, mouseY) */
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** getX() */
    public int method_46426() {
        return x;
    }

    /** getY() */
    public int method_46427() {
        return y;
    }

    /** setX(int) */
    public void method_46421(int x) {
        this.x = x;
    }

    /** getWidth() */
    public int method_25368() {
        return width;
    }

    /** setWidth(int) */
    public void method_25358(int width) {
        this.width = width;
    }

    /** getHeight() */
    public int method_25364() {
        return height;
    }

    /** getMessage() */
    public class_2561 method_25369() {
        return message;
    }

    /** isFocused() */
    public boolean method_25370() {
        return focused;
    }

    /** setFocused(boolean) */
    public void method_25365(boolean focused) {
        this.focused = focused;
    }
}
