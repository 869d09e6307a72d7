// Stand-in for Minecraft's Screen (net.minecraft.class_437): title, size, child widgets, focus and input dispatch.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_437 {
    private static final int KEY_ESCAPE = 256;

    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    private final List<class_339> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(MinecraftClient, width, height): sets the client and size, clears the children and runs init() */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** init() */
    protected void method_25426() {
    }

    /** removed(): the client replaced this screen */
    public void method_25432() {
    }

    /** render(DrawContext, mouseX, mouseY, delta): draws the drawable children */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** renderBackground(DrawContext, mouseX, mouseY, delta) */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** shouldPause() */
    public boolean method_25421() {
        return true;
    }

    /** close(): client.setScreen(null) */
    public void method_25419() {
        (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null);
    }

    /** mouseClicked: the first child that takes the click gets the focus */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    /** mouseDragged */
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** keyPressed: escape closes, other keys go to the focused child */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused child */
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** addSelectableChild: takes input, not drawn by render */
    protected <T extends class_339> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** clearChildren */
    protected void method_37067() {
        setFocused(null);
        drawables.clear();
        children.clear();
    }

    /** clearAndInit */
    protected void method_41843() {
        method_37067();
        method_25426();
    }

    /** setInitialFocus(Element) */
    protected void method_48265(class_339 child) {
        setFocused(child);
    }

    private void setFocused(class_339 child) {
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = child;
        if (child != null) {
            child.method_25365(true);
        }
    }

    /** stand-in: the child widgets (buttons, text fields) in the order they were added */
    public List<class_339> children() {
        return Collections.unmodifiableList(children);
    }
}
