// Stand-in for Minecraft's TextFieldWidget (net.minecraft.class_342): takes typed characters while focused; backspace deletes
// the last one; the cursor stays at the end.
package net.minecraft;

public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;

    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    /** setMaxLength(int) */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
    }

    /** setText(String) */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getText() */
    public String method_1882() {
        return text;
    }

    private boolean takesInput() {
        return field_22764 && field_22763 && method_25370();
    }

    @Override
    protected void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, and it always removes the last character; Minecraft's text
        // field also moves a cursor and handles delete, arrow and clipboard keys.
        if (!takesInput() || keyCode != KEY_BACKSPACE) {
            return false;
        }
        if (!text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
        }
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!takesInput() || chr < ' ' || chr == 127 || chr == '\u00a7') {
            return false;
        }
        if (text.length() < maxLength) {
            text += chr;
        }
        return true;
    }

    /** render: the text inside the box */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            context.method_51433(textRenderer, text, method_46426() + 4, method_46427() + (method_25364() - 8) / 2, 0xE0E0E0, true);
        }
    }
}
